package app.store.records;

public class SensorRecord {
	public Long sensorId;
	public Integer channel;
	public Integer samples;
	public String unit;
	public String label;
	public Double reading;
	public String location;
	public String status;
	public Boolean valid;
	public boolean calibrated;

	public SensorRecord() {
	}

	public String getStatus() {
		return status;
	}

	public boolean isCalibrated() {
		return calibrated;
	}

	public String getLabel() {
		return label;
	}

	public Double getReading() {
		return reading;
	}

	public Integer getSamples() {
		return samples;
	}

	public Boolean getValid() {
		return valid;
	}

	public Long getSensorId() {
		return sensorId;
	}

	public Integer getChannel() {
		return channel;
	}

	public String getUnit() {
		return unit;
	}

	public String getLocation() {
		return location;
	}

	public void setCalibrated(boolean calibrated) {
		this.calibrated = calibrated;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setReading(Double reading) {
		this.reading = reading;
	}

	public void setSamples(Integer samples) {
		this.samples = samples;
	}

	public void setValid(Boolean valid) {
		this.valid = valid;
	}

	public void setSensorId(Long sensorId) {
		this.sensorId = sensorId;
	}

	public void setChannel(Integer channel) {
		this.channel = channel;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public SensorRecord(Long sensorId, Integer channel, Integer samples, String unit, String label, Double reading,
			String location, String status, Boolean valid) {
		this.sensorId = sensorId;
		this.channel = channel;
		this.samples = samples;
		this.unit = unit;
		this.label = label;
		this.reading = reading;
		this.location = location;
		this.status = status;
		this.valid = valid;
	}

	public void copyFrom(SensorRecord from) {
		if (from.getUnit() != null) {
			this.setUnit(from.getUnit());
		}
		if (from.getLabel() != null) {
			this.setLabel(from.getLabel());
		}
		if (from.getReading() != null) {
			this.setReading(from.getReading());
		}
		if (from.getLocation() != null) {
			this.setLocation(from.getLocation());
		}
		if (from.getStatus() != null) {
			this.setStatus(from.getStatus());
		}
		if (from.getValid() != null) {
			this.setValid(from.getValid());
		}
	}
}
