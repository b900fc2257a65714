/*
 * Pairs a Session reply with the Signature request it answers; the owning CellTable argument is
 * not stored.
 */
package app.cache.location;

import app.network.Pair;

public class ResponseHolder extends Pair<Session, Signature> {

    public ResponseHolder(CellTable owner, Session reply, Signature request) {
        super(reply, request);
    }
}
