package app.store.records;

public class OrderRecord {
	public Long orderId;
	public String customer;
	public Integer quantity;
	public String sku;
	public String carrier;
	public String city;
	public String region;
	public String postal;
	public String street;
	public String product;
	public String color;
	public String size;
	public Boolean giftWrapped;
	public boolean shipped;

	public OrderRecord() {
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public String getStreet() {
		return street;
	}

	public boolean isShipped() {
		return shipped;
	}

	public String getCarrier() {
		return carrier;
	}

	public String getCustomer() {
		return customer;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public Boolean getGiftWrapped() {
		return giftWrapped;
	}

	public Long getOrderId() {
		return orderId;
	}

	public String getCity() {
		return city;
	}

	public String getRegion() {
		return region;
	}

	public String getSku() {
		return sku;
	}

	public String getProduct() {
		return product;
	}

	public String getSize() {
		return size;
	}

	public String getColor() {
		return color;
	}

	public String getPostal() {
		return postal;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setShipped(boolean shipped) {
		this.shipped = shipped;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public void setGiftWrapped(Boolean giftWrapped) {
		this.giftWrapped = giftWrapped;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public OrderRecord(Long orderId, String customer, Integer quantity, String sku, String carrier, String city,
			String region, String postal, String street, String product, String color, String size,
			Boolean giftWrapped) {
		this.orderId = orderId;
		this.customer = customer;
		this.quantity = quantity;
		this.sku = sku;
		this.carrier = carrier;
		this.city = city;
		this.region = region;
		this.postal = postal;
		this.street = street;
		this.product = product;
		this.color = color;
		this.size = size;
		this.giftWrapped = giftWrapped;
	}

	public void copyFrom(OrderRecord from) {
		if (from.getSku() != null) {
			this.setSku(from.getSku());
		}
		if (from.getCarrier() != null) {
			this.setCarrier(from.getCarrier());
		}
		if (from.getCity() != null) {
			this.setCity(from.getCity());
		}
		if (from.getRegion() != null) {
			this.setRegion(from.getRegion());
		}
		if (from.getPostal() != null) {
			this.setPostal(from.getPostal());
		}
		if (from.getStreet() != null) {
			this.setStreet(from.getStreet());
		}
		if (from.getProduct() != null) {
			this.setProduct(from.getProduct());
		}
		if (from.getColor() != null) {
			this.setColor(from.getColor());
		}
		if (from.getSize() != null) {
			this.setSize(from.getSize());
		}
		if (from.getGiftWrapped() != null) {
			this.setGiftWrapped(from.getGiftWrapped());
		}
	}
}
