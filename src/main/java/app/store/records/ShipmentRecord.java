package app.store.records;

public class ShipmentRecord {
	public Long shipmentId;
	public String destination;
	public Integer weight;
	public String carrier;
	public Boolean delivered;
	public boolean express;

	public ShipmentRecord() {
	}

	public boolean isExpress() {
		return express;
	}

	public Integer getWeight() {
		return weight;
	}

	public Boolean getDelivered() {
		return delivered;
	}

	public Long getShipmentId() {
		return shipmentId;
	}

	public String getCarrier() {
		return carrier;
	}

	public String getDestination() {
		return destination;
	}

	public void setExpress(boolean express) {
		this.express = express;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public void setDelivered(Boolean delivered) {
		this.delivered = delivered;
	}

	public void setShipmentId(Long shipmentId) {
		this.shipmentId = shipmentId;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public ShipmentRecord(Long shipmentId, String destination, Integer weight, String carrier, Boolean delivered) {
		this.shipmentId = shipmentId;
		this.destination = destination;
		this.weight = weight;
		this.carrier = carrier;
		this.delivered = delivered;
	}

	public void copyFrom(ShipmentRecord from) {
		if (from.getCarrier() != null) {
			this.setCarrier(from.getCarrier());
		}
		if (from.getDelivered() != null) {
			this.setDelivered(from.getDelivered());
		}
	}
}
