/*
 * Adds nothing to Connection, so it serves only as a type.
 */
package app.connection;

public interface PrinterConnection extends Connection{

}
