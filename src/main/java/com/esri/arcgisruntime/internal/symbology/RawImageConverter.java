package com.esri.arcgisruntime.internal.symbology;

/**
 * Supplies the bytes of an image whose url starts with "raw".
 */
public interface RawImageConverter {
	/**
	 * ImageBytesLoader calls this on a background executor thread for uris starting with "raw".
	 */
	public byte[] getRawBytes();
}
