package app.taldatro.soap;

/**
 * The result code (0 success, 1 failure) is stored as given and is not checked against the
 * payload.
 */
public class ResultHolder {
    public ByteVector payload = null;
    public int code = 0;
    public ResultHolder(int code, ByteVector data){
        this.code = code;
        payload = data;
    }
    public  ByteVector getPayload(){return  payload;}
    public  int getCode(){return  code;}
}
