package app.taldatro.soap;

/**
 * The count is stored as given and is not checked against the payload size.
 */
public class ResultHolder {
    public ByteVector payload = null;
    public int count = 0;
    public ResultHolder(int length, ByteVector data){
        count = length;
        payload = data;
    }
    public  ByteVector getPayload(){return  payload;}
    public  int getCount(){return  count;}
}
