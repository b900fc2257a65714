/*
 * Callback that receives a service name as a string.
 */
package app.formula;

public interface ServiceNameListener {

    void onServiceName(String serviceName);

}
