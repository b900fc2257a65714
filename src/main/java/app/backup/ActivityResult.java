/*
 * Bundles a request code, a result code and an optional Intent into one value object, exposed
 * through public fields and plain getters.
 */
package app.backup;

import android.content.Intent;

public class ActivityResult {
    public int resultCode;
    public int requestCode;
    public Intent data;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode(){
        return resultCode;
    }

    public int getRequestCode(){
        return requestCode;
    }

    public Intent getData(){
        return data;
    }
}
