/*
 * Adds nothing to StatusConnection, so it serves only as a type.
 */
package app.connection;

public interface ExtendedStatusConnection extends StatusConnection{

}
