/*
 * Wraps the SOAP operations of a sync server for an Android client, using ksoap2 to build each
 * request, send it and read back one result value. Every operation builds a SOAP 1.1 envelope
 * holding one request object in SOAP_NAMESPACE and gets a transport from createTransport, which
 * re-reads the server name and path from SettingsManager. It then calls with SOAPAction
 * SOAP_NAMESPACE plus the operation name, plus optional HTTP headers, and reads property 0 of the
 * reply. Failures inside the try go to errorListener (when set and when the method reports them),
 * get printed, and become a sentinel result: ResultHolder(1, null), null, "", 0 or false.
 */
package app.mobile.soap;

import android.content.Context;
import android.util.Log;

import app.formula.Utils;
import app.dataset.IdGenerator;
import app.core2.SettingsManager;
import app.util.Logger;
import app.taldatro.soap.*;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;

@SuppressWarnings({"rawtypes", "unused", "unchecked"})
public class MobileSoapClient {

    /* Class Constants */
    public static final String TAG = MobileSoapClient.class.getSimpleName();
    // Used both as the namespace of each request element and as the prefix of each SOAPAction,
    // which is this value followed directly by the operation name, so the trailing slash is part
    // of every action string sent.
    private static final String SOAP_NAMESPACE = "http://api.sync.example/";   /* SOAP Namespace */

    /* Class Variables */
    public ErrorCallback errorListener;                               /* ErrorListener */
    // Set once by the constructor. It is passed to SettingsManager, Utils and
    // HttpConnectionFactory on every request, so it must stay valid for as long as this client is
    // used.
    public Context context = null;                                  /* Android Context */
    // Overwritten from SettingsManager by createTransport before each request, so assigning this
    // field from outside does not change where the next request goes.
    public String  serverUrl;                                       /* URL fqdn */
    // Refreshed together with serverUrl in createTransport and passed with it to
    // HttpConnectionFactory; a value assigned here directly lasts only until the next request.
    public String  serverNamespace;                                 /* Server path */
    // Starts empty and is replaced in the constructor. It is sent as the DeviceID header by
    // getUrls and logon, and forms the front of the device name sent by logon and ssoLogin.
    public String  deviceId = "";                                      /* Device ID */

    /* Constructor
    *
    * @params Context context
    */
    public MobileSoapClient(Context context) {

        // The context is stored before the id lookup because getAndroidId reads it through the
        // field.
        this.context = context;
        // Read once here, so the device id stays fixed for the lifetime of this instance.
        this.deviceId = Utils.getAndroidId(this.context);
    }

    // Sends the request without extra HTTP headers by passing null to the full overload.
    public ResultHolder getDatasetListCompressed(String token) {
        return this.getDatasetListCompressed(token, null);
    }

    // Returns ResultHolder(0, bytes) when the server answers with a value. It returns
    // ResultHolder(1, null) on a SOAP fault, an empty reply body, a non-primitive result or any
    // exception. Unlike the other downloads, it first runs refreshCachedIds with the same token
    // and headers, which can add several id requests before the list request. Exceptions from
    // SettingsManager inside that refresh are not caught here and reach the caller.
    public ResultHolder getDatasetListCompressed(String token, List<HeaderProperty> httpHeaders) {

        // ensure we have ids before making the server call
        refreshCachedIds(token, httpHeaders);

        // Logged only after the id refresh has finished, so a slow refresh shows up as a delay
        // before this message.
        Logger.log(1, TAG, "GetDatasetListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet makes ksoap2 serialize in the style expected by .NET web services, and
        // implicitTypes leaves out xsi:type attributes on the parameters. Every request in this
        // class uses both settings.
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetDatasetListCompressed");
        // The session token is the only parameter of this operation. It is sent as given; null or
        // empty tokens are not checked here.
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // 300 is the larger of the two timeout values used in this class; short calls use 30. The
        // value is handed unchanged to HttpConnectionFactory together with the current server name
        // and path.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            // A null header list selects the call overload without headers, which is why the
            // two-argument entry points accept null.
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetDatasetListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetDatasetListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // With ksoap2, a server fault arrives as a SoapFault in bodyIn rather than as an
            // exception from call, so it is checked here. Its faultstring is wrapped in a plain
            // Exception for the listener, and control then falls through to the failure result.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                // Any non-fault body is cast to SoapObject. A different type throws
                // ClassCastException, which the catch below reports like a transport error.
                SoapObject responseBody = (SoapObject) response;

                // A reply body with no properties is treated as a failure, not as empty data.
                if (responseBody.getPropertyCount() > 0) {
                    // Only the first property is read. If the server returns a complex element
                    // instead of a single value, the cast throws and the catch turns it into a
                    // failure.
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    // The ByteVector is built from the primitive reply. The send methods pass the
                    // same type back to the server through its toString.
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetDatasetListCompressed() completed");
                    // Status 0 with data is the success form. Status 0 without data occurs only in
                    // the three fetches that treat an unknown SOAPAction as an absent operation.
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            // Covers transport and parse errors, HTTP error statuses raised by the transport, and
            // the casts above; the listener receives the original exception.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetDatasetListCompressed() failed");
        // Status 1 with no data marks every failure path, including a fault already passed to the
        // listener.
        return new ResultHolder(1, null);
    }

    // Sends the batch request without extra HTTP headers.
    public ResultHolder getDomainBatchCompressed(String token, String domainTypeIdBatch) {
        return this.getDomainBatchCompressed(token, domainTypeIdBatch, null);
    }

    // Fetches data for several domain types in one request. domainTypeIdBatch is passed through as
    // one string, so its separators and order are whatever the server accepts. Results follow
    // getDatasetListCompressed, but no id refresh runs first.
    public ResultHolder getDomainBatchCompressed(String token, String domainTypeIdBatch, List<HeaderProperty> httpHeaders) {

        // The batch string is written into the log as given, which keeps the ids of a failed batch
        // visible when tracing.
        Logger.log(1, TAG, "GetDomainBatchCompressed() start for Domains (" + domainTypeIdBatch + ")");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetDomainBatchCompressed");
        soapRequest.addProperty("token", token);
        // Sent as a single string property, not as a list; an empty string is sent as is.
        soapRequest.addProperty("domainTypeIdBatch", domainTypeIdBatch);
        envelope.setOutputSoapObject(soapRequest);
        // Uses the same long timeout as the other batch and list downloads.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetDomainBatchCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetDomainBatchCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Any fault, including an unknown SOAPAction, counts as a failure here. Only the LIMS
            // configuration, ticket sequence and basemap list fetches treat a missing operation as
            // empty data.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetDomainBatchCompressed() completed");
                    // The returned bytes are not decompressed or checked here; callers receive
                    // them exactly as built from the reply.
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetDomainBatchCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Fetches one domain type without extra HTTP headers.
    public ResultHolder getDomainCompressed(String token, long domainTypeId) {
        return this.getDomainCompressed(token, domainTypeId, null);
    }

    // Single-domain variant of the batch fetch. The id goes out as a long property, and with
    // implicitTypes it is written without a type attribute. Result codes match the other
    // ResultHolder fetches.
    public ResultHolder getDomainCompressed(String token, long domainTypeId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetDomainCompressed() start for " + domainTypeId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetDomainCompressed");
        soapRequest.addProperty("token", token);
        // The long is added as is; no range check is made, so zero or negative ids are sent to the
        // server unchanged.
        soapRequest.addProperty("domainTypeId", domainTypeId);
        envelope.setOutputSoapObject(soapRequest);
        // Uses the long timeout, the same as the batch variant, even though only one domain is
        // requested.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetDomainCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetDomainCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault here is reported and gives ResultHolder(1, null); there is no special case
            // for a missing operation.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetDomainCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetDomainCompressed() failed");
        // Callers tell this failure apart from success only by status 1, since data is null in
        // both this result and the not-found results of other methods.
        return new ResultHolder(1, null);
    }

    // Requests the domain list without extra HTTP headers.
    public ResultHolder getDomainListCompressed(String token) {
        return this.getDomainListCompressed(token, null);
    }

    // Fetches the domain list for the token's session as one compressed blob. Failure handling is
    // the same as in getDatasetListCompressed, but without the id refresh.
    public ResultHolder getDomainListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetDomainListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetDomainListCompressed");
        // The token is the only request parameter.
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // The long timeout applies to the whole call set up by HttpConnectionFactory.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetDomainListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetDomainListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A faulted reply ends in ResultHolder(1, null) after the listener is told.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                // An empty body falls through to the failure log without calling errorListener, so
                // the listener does not hear about this case.
                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetDomainListCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetDomainListCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Requests a layout batch without extra HTTP headers.
    public ResultHolder getLayoutBatchCompressed(String token, String layoutIdBatch) {
        return this.getLayoutBatchCompressed(token, layoutIdBatch, null);
    }

    // Fetches several layouts in one call. layoutIdBatch is forwarded as a single string in the
    // format the server expects. Success gives ResultHolder(0, bytes) and every failure gives
    // ResultHolder(1, null).
    public ResultHolder getLayoutBatchCompressed(String token, String layoutIdBatch, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetLayoutBatchCompressed() start for Layouts (" + layoutIdBatch + ")");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetLayoutBatchCompressed");
        soapRequest.addProperty("token", token);
        // The batch string is added after the token; the property names must match the server's
        // parameter names.
        soapRequest.addProperty("layoutIdBatch", layoutIdBatch);
        envelope.setOutputSoapObject(soapRequest);
        // Long timeout, shared with the other layout downloads.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetLayoutBatchCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetLayoutBatchCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Faults are passed to the listener as plain Exceptions carrying only the faultstring;
            // the fault code and detail are dropped.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetLayoutBatchCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetLayoutBatchCompressed() failed");
        return new ResultHolder(1, null);
    }

    public ResultHolder getLayoutCompressed(String token, long layoutId) {
        return this.getLayoutCompressed(token, layoutId, null);
    }

    // Single-layout download keyed by a long id, following the same envelope, transport and result
    // rules as getDomainCompressed.
    public ResultHolder getLayoutCompressed(String token, long layoutId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetLayoutCompressed() start for " + layoutId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult    = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetLayoutCompressed");
        soapRequest.addProperty("token", token);
        // The id is sent as a long property without a type attribute because implicitTypes is set.
        soapRequest.addProperty("layoutId", layoutId);
        envelope.setOutputSoapObject(soapRequest);
        // Long timeout, the same as the batch variant.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetLayoutCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetLayoutCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Fault text is the only information forwarded; the layout id is not added to the
            // exception message.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetLayoutCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetLayoutCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Requests the layout list without extra HTTP headers.
    public ResultHolder getLayoutListCompressed(String token) {
        return this.getLayoutListCompressed(token, null);
    }

    // Fetches the list of layouts for the session as compressed bytes. Semantics match
    // getDomainListCompressed, and the long timeout applies.
    public ResultHolder getLayoutListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetLayoutListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetLayoutListCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // The transport is created before the try, so an exception while reading settings or
        // building the connection reaches the caller instead of the listener.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetLayoutListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetLayoutListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Any fault becomes a failure result.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetLayoutListCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetLayoutListCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Requests the LIMS configuration without extra HTTP headers.
    public ResultHolder getLimsConfigurationCompressed(String token) {
        return this.getLimsConfigurationCompressed(token, null);
    }

    // Fetches the LIMS configuration as compressed bytes. A server that does not offer the
    // operation yields ResultHolder(0, null), so callers can read status 0 with null data as
    // nothing to apply rather than as an error.
    public ResultHolder getLimsConfigurationCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetLimsConfigurationCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetLimsConfigurationCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Uses the long timeout.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetLimsConfigurationCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetLimsConfigurationCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            if (response instanceof SoapFault) {
                // A fault whose faultstring is null throws NullPointerException in the prefix
                // check below, which the catch reports as a failure.
                soapFault = (SoapFault) response;

                // method not offered by the server
                if (soapFault.faultstring.startsWith("Server did not recognize the value of HTTP Header SOAPAction")) {
                    // The prefix match depends on the exact English fault text the server returns
                    // for an unknown SOAPAction; any other wording falls into the failure path.
                    Logger.log(1, TAG, "GetLimsConfigurationCompressed() not found");
                    // Status 0 without data, and the listener is not told, since a missing
                    // optional operation is not treated as an error.
                    return new ResultHolder(0, null);
                }

                // Only faults other than the unknown-action case reach the listener.
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetLimsConfigurationCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetLimsConfigurationCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Asks the server for the next id of the custom sequence named by seqKeyword. Note the
    // parameter order: keyword first, then token. It returns the id as a string, or "" on any
    // failure. refreshCachedIds calls it once per configured key that needs a value.
    public String getNextCustomServerId(String seqKeyword, String token, List<HeaderProperty> httpHeaders) {

        // The keyword is logged so that each custom-sequence request can be told apart.
        Logger.log(1, TAG, "GetNextCustomServerID() start for " + seqKeyword);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetNextServerCustomID");
        // The server operation is named GetNextServerCustomID, with its words in a different order
        // from this method's name.
        soapRequest.addProperty("token", token);
        // The keyword is sent exactly as stored in the settings key list, with no trimming.
        soapRequest.addProperty("seqKeyword", seqKeyword);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout, since only one id is expected back.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetNextServerCustomID", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetNextServerCustomID", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault is reported and ends in the empty-string result, the same value as an empty
            // reply.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    // Unlike the byte downloads, the first property is checked by type rather than
                    // cast, so an unexpected type yields the empty string instead of an exception.
                    Object responseObject = responseBody.getProperty(0);

                    // the value may come back as SoapPrimitive or as String
                    Logger.log(1, TAG, "GetNextCustomServerID() completed");
                    // The class must be exactly SoapPrimitive, and the String branch covers plain
                    // Java strings. If neither matches, the completed message has already been
                    // logged, and control goes on to the failure log and the empty string.
                    if (responseObject != null && responseObject.getClass().equals(SoapPrimitive.class))
                        return ((SoapPrimitive)responseObject).toString();
                    else if (responseObject != null && responseObject instanceof String)
                        return (String) responseObject;
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetNextCustomServerID() failed");
        // refreshCachedIds stores whatever comes back without checking it, so after a failed
        // request an empty string is what gets cached for that key.
        return "";
    }

    // Final. It asks the server for the next global id and returns it as a string, or "" on
    // failure. refreshCachedIds uses it both for the current global id and for the queued one.
    public final String getNextGlobalServerId(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetNextGlobalServerID() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetNextServerGlobalID");
        // The token is the only parameter; no sequence name is needed for the global id.
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout, the same as the custom-id request.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetNextServerGlobalID", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetNextServerGlobalID", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Faults go to the listener and end in the empty string.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    Object responseObject = responseBody.getProperty(0);

                    // the value may come back as SoapPrimitive or as String
                    Logger.log(1, TAG, "GetNextGlobalServerID() completed");
                    // The type check uses exact class equality, so a subclass of SoapPrimitive
                    // would not match and would lead to the empty-string result.
                    if (responseObject != null && responseObject.getClass().equals(SoapPrimitive.class))
                        return ((SoapPrimitive)responseObject).toString();
                    else if (responseObject != null && responseObject instanceof String)
                        return (String) responseObject;
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetNextGlobalServerID() failed");
        // The empty string is the only failure value, so a caller cannot tell a fault from an
        // exception or an empty reply.
        return "";
    }

    // Requests the organisational unit list without extra HTTP headers.
    public ByteVector getOrgUnitListCompressed(String token) {
        return this.getOrgUnitListCompressed(token, null);
    }

    // Returns a ByteVector directly instead of a ResultHolder. Success gives the bytes; any
    // failure gives null. Callers must null-check rather than test a status code.
    public ByteVector getOrgUnitListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetOrgUnitListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetOrgUnitListCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout, unlike most other list downloads, which use 300.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetOrgUnitListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetOrgUnitListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault leads to the null result after the listener is told.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    Logger.log(1, TAG, "GetOrgUnitListCompressed() completed");
                    // No status wrapper: the ByteVector itself is the success value.
                    return new ByteVector(soapResult);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetOrgUnitListCompressed() failed");
        // null is returned for faults, empty bodies and exceptions alike.
        return null;
    }

    // Requests the security user list without extra HTTP headers.
    public ByteVector getSecurityUserListCompressed(String token) {
        return this.getSecurityUserListCompressed(token, null);
    }

    // Same shape as getOrgUnitListCompressed: bytes on success, null on any failure, short
    // timeout.
    public ByteVector getSecurityUserListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetSecurityUserListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetSecurityUserListCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // The short timeout bounds the wait for the user list.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetSecurityUserListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetSecurityUserListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Faults are passed on as plain Exceptions with only the fault text.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    // A non-primitive first property throws here, and the catch turns it into
                    // null.
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    Logger.log(1, TAG, "GetSecurityUserListCompressed() completed");
                    return new ByteVector(soapResult);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetSecurityUserListCompressed() failed");
        return null;
    }

    // Requests settings without extra HTTP headers.
    public String getSettings(String token) {
        return this.getSettings(token, null);
    }

    // Returns the server's settings as the text of the first reply property, or null on failure.
    // The text is returned as is, with no parsing.
    public String getSettings(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetSettings() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetSettings");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetSettings", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetSettings", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault gives null after the listener is told.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    Logger.log(1, TAG, "GetSettings() completed");
                    // toString on a SoapPrimitive returns its text value. An empty value comes
                    // back as an empty string, distinct from the null failure result.
                    return soapResult.toString();
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetSettings() failed");
        return null;
    }

    // Requests ticket sequences without extra HTTP headers.
    public ResultHolder getTicketSequencesCompressed(String token, ByteVector ticketSequenceBytes) {
        return this.getTicketSequencesCompressed(token, ticketSequenceBytes, null);
    }

    // Sends the ticket sequences already issued and receives compressed sequence data. Like the
    // LIMS fetch, an unknown SOAPAction yields ResultHolder(0, null), so an older server leaves
    // the local sequences untouched.
    public ResultHolder getTicketSequencesCompressed(String token, ByteVector ticketSequenceBytes, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetTicketSequencesCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetTicketSequencesCompressed");
        soapRequest.addProperty("token", token);
        // The bytes travel as the string form of the ByteVector. ticketSequenceBytes must not be
        // null, because toString runs before the try and an exception there goes straight to the
        // caller.
        soapRequest.addProperty(
                "ticketSequenceIssuedBytes",
                ticketSequenceBytes.toString()
        );
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout, though the request carries a byte payload.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetTicketSequencesCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetTicketSequencesCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            if (response instanceof SoapFault) {
                // Falls into the same unknown-action check as getLimsConfigurationCompressed, with
                // the same exact-text dependency.
                soapFault = (SoapFault) response;

                // method not offered by the server
                if (soapFault.faultstring.startsWith("Server did not recognize the value of HTTP Header SOAPAction")) {
                    Logger.log(1, TAG, "GetTicketSequencesCompressed() not found");
                    // Status 0 with null data signals that the operation is not offered; callers
                    // should not read it as an empty sequence set.
                    return new ResultHolder(0, null);
                }

                Exception ex = new Exception(soapFault.faultstring);
                // Other faults reach the listener and end in status 1.
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetTicketSequencesCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetTicketSequencesCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Acknowledges an attachment without extra HTTP headers.
    public void attachmentReceived(String token, long attachmentId) {
        this.attachmentReceived(token, attachmentId, null);
    }

    // Exchanges the session token for a transfer token. It sends no extra headers and returns ""
    // on failure without calling errorListener.
    public String getTransferToken(String token) {

        Logger.log(1, TAG, "GetTransferToken() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetTransferToken");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {

            // No header overload exists for this operation, so no extra headers are ever sent
            // here.
            connection.call(SOAP_NAMESPACE + "GetTransferToken", envelope);

            // parse results
            Object result = (Object) envelope.getResponse();

            // the value may come back as SoapPrimitive or as String
            Logger.log(1, TAG, "GetTransferToken() completed");
            // getResponse returns the first child of the reply body, or null when the body is
            // empty. It throws the SoapFault itself when the server faulted, so faults end in the
            // catch below.
            if (result != null && result.getClass().equals(SoapPrimitive.class))
                return ((SoapPrimitive)result).toString();
            else if (result != null && result instanceof String)
                return (String) result;

        } catch(Exception ex) {
            // Only printed; this method never informs errorListener.
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetTransferToken() failed");
        // The empty string covers faults, exceptions, an empty body and unexpected result types.
        return "";
    }

    // Tells the server that an attachment arrived. The reply is not read, so a SOAP fault in the
    // reply goes unnoticed; only exceptions from call reach the listener.
    public void attachmentReceived(String token, long attachmentId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "AttachmentReceived() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "AttachmentReceived");
        soapRequest.addProperty("token", token);
        // The attachment id is sent as a long property.
        soapRequest.addProperty("attachmentId", attachmentId);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout, since no payload comes back.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "AttachmentReceived", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "AttachmentReceived", envelope);
        } catch(Exception ex) {
            // The exception is reported, but the method still runs on to the completed log.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        // Logged whether or not the call threw, so this message alone does not show that the
        // acknowledgement reached the server.
        Logger.log(1, TAG, "AttachmentReceived() completed");
    }

    // A fresh list is passed because the full overload appends device headers to it and would
    // throw on null.
    public String getUrls() {
        return this.getUrls(new ArrayList<>());
    }

    // Acknowledges a dataset without extra HTTP headers.
    public void datasetReceived(String token, long datasetId) {
        this.datasetReceived(token, datasetId, null);
    }

    // Fetches the server's URL information without a token. It has three outcomes: the text on
    // success, "" when the server answers HTTP 401, and null for any other failure. The header
    // list must be mutable and non-null.
    public String getUrls(List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetUrls() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetUrls");
        // Headers are appended to the caller's list, so a list reused across calls gains two more
        // entries each time.
        httpHeaders.add(new HeaderProperty("DeviceType", "Android"));
        // Sends the device id read by the constructor, which is an empty string only if
        // getAndroidId returned one.
        httpHeaders.add(new HeaderProperty("DeviceID", deviceId));
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {

            // Headers are always sent, so DeviceType and DeviceID reach the server on every
            // request of this operation.
            connection.call(SOAP_NAMESPACE + "GetUrls", envelope, httpHeaders);

            // parse results
            Object result = (Object) envelope.getResponse();

            // the value may come back as SoapPrimitive or as String
            Logger.log(1, TAG, "GetUrls() completed");
            // Same exact-class check as the other string results; a SoapFault from getResponse
            // never gets here.
            if (result != null && result.getClass().equals(SoapPrimitive.class))
                return ((SoapPrimitive)result).toString();
            else if (result != null && result instanceof String)
                return (String) result;

        } catch (HttpResponseException httpRe) {

            // possibly an Authorization Error
            if (httpRe.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 yields the empty string, kept apart from the null used for other failures.
                // Other HttpResponseException statuses are caught here too, but fall through to
                // null without notifying errorListener.
                Logger.log(1, TAG, "GetUrls() completed with 401");
                return "";
            }
        } catch(Exception ex) {
            // Reached by non-HTTP-status errors, including a SoapFault thrown by getResponse.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetUrls() failed");
        // null marks every failure except 401; an empty body also ends here because getResponse
        // then gives null.
        return null;
    }

    // Tells the server that a dataset arrived. As with the other acknowledgements, only exceptions
    // are reported and the reply is ignored.
    public void datasetReceived(String token, long datasetId, List<HeaderProperty> httpHeaders) {

        // The dataset id is logged so acknowledgements can be matched to downloads.
        Logger.log(1, TAG, "DatasetReceived() start for " + datasetId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "DatasetReceived");
        soapRequest.addProperty("token", token);
        soapRequest.addProperty("datasetId", datasetId);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "DatasetReceived", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "DatasetReceived", envelope);
        } catch(Exception ex) {
            // Reported, then execution goes on to the completed log.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        // Written even after a failure, like the other acknowledgement methods.
        Logger.log(1, TAG, "DatasetReceived() completed");
    }

    // Acknowledges a layout batch without extra HTTP headers.
    public void layoutBatchReceived(String token, String layoutIdBatch) {
        this.layoutBatchReceived(token, layoutIdBatch, null);
    }

    // Asks the server to delete all tokens of a user. It sends no token and no headers, and only
    // the account name goes out. Exceptions reach the listener, and the reply is not read.
    public void deleteAllTokensByUsername(String username) {

        // get simple username (without domain)
        if (username.contains("\\"))
            username = username.split("\\\\")[1];

        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "DeleteAllTokensByUsername");
        // The username is the only parameter; the domain part is dropped and never sent.
        soapRequest.addProperty("username", username);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        // invoke SOAP request
        try {
            // Uses the header-less call; no device headers accompany this request.
            connection.call(SOAP_NAMESPACE + "DeleteAllTokensByUsername", envelope);
        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        // Logged even when the call failed, and no start message is written for this operation.
        Logger.log(1, TAG, "DeleteAllTokensByUsername() completed");
    }

    // Acknowledges a batch of layouts in one request. It uses the long timeout, unlike the
    // single-layout acknowledgement, and ignores the reply.
    public void layoutBatchReceived(String token, String layoutIdBatch, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "LayoutBatchReceived() start for layouts (" + layoutIdBatch + ")");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "LayoutBatchReceived");
        soapRequest.addProperty("token", token);
        // The batch string is forwarded exactly as received, matching what
        // getLayoutBatchCompressed sent.
        soapRequest.addProperty("layoutIdBatch", layoutIdBatch);
        envelope.setOutputSoapObject(soapRequest);
        // 300, the long timeout, also used by the batch downloads.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "LayoutBatchReceived", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "LayoutBatchReceived", envelope);
        } catch(Exception ex) {
            // Errors are reported, but the caller gets no result to check.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "LayoutBatchReceived() completed");
    }

    // Reports to the server that device data was cleared. It returns true when call completes
    // without throwing and false when it throws, after notifying the listener.
    public boolean deviceDataCleared(String token) {

        Logger.log(1, TAG, "DeviceDataCleared() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "DeviceDataCleared");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // The reply body is not examined, so a fault returned in bodyIn still gives true; only
            // an exception from call gives false.
            connection.call(SOAP_NAMESPACE + "DeviceDataCleared", envelope);
        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
            Logger.log(1, TAG, "DeviceDataCleared() failed");
            // Returns early so the completed log is skipped on failure, unlike the void
            // acknowledgements.
            return false;
        }

        Logger.log(1, TAG, "DeviceDataCleared() completed");
        return true;
    }

    // Acknowledges one layout without extra HTTP headers.
    public void layoutReceived(String token, long layoutId) {
        this.layoutReceived(token, layoutId, null);
    }

    // Acknowledges a domain batch without extra HTTP headers.
    public void domainBatchReceived(String token, String domainTypeIdBatch) {
        this.domainBatchReceived(token, domainTypeIdBatch, null);
    }

    // Single-layout acknowledgement with the short timeout; the reply is ignored and only
    // exceptions are reported.
    public void layoutReceived(String token, long layoutId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "LayoutReceived() start for " + layoutId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "LayoutReceived");
        soapRequest.addProperty("token", token);
        // The layout id is sent as a long property.
        soapRequest.addProperty("layoutId", layoutId);
        envelope.setOutputSoapObject(soapRequest);
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "LayoutReceived", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "LayoutReceived", envelope);
        } catch(Exception ex) {
            // Reported, then the method goes on to the completed log.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "LayoutReceived() completed");
    }

    // Acknowledges several domain types at once with the long timeout. The batch string should
    // match the one used with getDomainBatchCompressed.
    public void domainBatchReceived(String token, String domainTypeIdBatch, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "DomainBatchReceived() start for Domains (" + domainTypeIdBatch + ")");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "DomainBatchReceived");
        soapRequest.addProperty("token", token);
        // Forwarded as one string, like the download call.
        soapRequest.addProperty("domainTypeIdBatch", domainTypeIdBatch);
        envelope.setOutputSoapObject(soapRequest);
        // 300, shared with the other batch calls.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "DomainBatchReceived", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "DomainBatchReceived", envelope);
        } catch(Exception ex) {
            // Reported only; the caller cannot tell from a return value that the acknowledgement
            // failed.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "DomainBatchReceived() completed");
    }

    // Sends the configuration acknowledgement without extra HTTP headers.
    public void limsConfigurationReceived(String token, String limsConfigurationJson) {
        this.limsConfigurationReceived(token, limsConfigurationJson, null);
    }

    // Acknowledges one domain without extra HTTP headers.
    public void domainReceived(String token, long domainTypeId) {
        this.domainReceived(token, domainTypeId, null);
    }

    // Sends a JSON string back to the server to acknowledge the LIMS configuration. The text is
    // forwarded as is, and only exceptions are reported.
    public void limsConfigurationReceived(String token, String limsConfigurationJson, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "LimsConfigurationReceived() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "LimsConfigurationReceived");
        soapRequest.addProperty("token", token);
        // The JSON is sent as a plain string property, with no escaping or validation done here.
        soapRequest.addProperty("limsConfigurationJson", limsConfigurationJson);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout even though the JSON payload may be large.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "LimsConfigurationReceived", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "LimsConfigurationReceived", envelope);
        } catch(Exception ex) {
            // Reported, then the method goes on to the completed log.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "LimsConfigurationReceived() completed");
    }

    // Single-domain acknowledgement with the short timeout. It follows the same path as
    // layoutReceived.
    public void domainReceived(String token, long domainTypeId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "DomainReceived() start for " + domainTypeId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "DomainReceived");
        soapRequest.addProperty("token", token);
        // The domain type id is sent as a long property.
        soapRequest.addProperty("domainTypeId", domainTypeId);
        envelope.setOutputSoapObject(soapRequest);
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "DomainReceived", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "DomainReceived", envelope);
        } catch(Exception ex) {
            // Errors are reported and then ignored.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "DomainReceived() completed");
    }

    // Logs off without extra HTTP headers.
    public void logoff(String token) {
        this.logoff(token, null);
    }

    // Requests all import types without extra HTTP headers.
    public ResultHolder getAllImportTypeListCompressed(String token) {
        return this.getAllImportTypeListCompressed(token, null);
    }

    // Ends the server session for the token. The reply is not read, and exceptions go to the
    // listener. Nothing local is cleared here.
    public void logoff(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "Logoff() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "Logoff");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "Logoff", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "Logoff", envelope);
        } catch(Exception ex) {
            // A failed logoff is only reported; the caller gets no result.
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "Logoff() completed");
    }

    // Fetches all import types as compressed bytes with the short timeout. It returns
    // ResultHolder(0, bytes) on success and ResultHolder(1, null) otherwise.
    public ResultHolder getAllImportTypeListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetAllImportTypeListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetAllImportTypeListCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // 30, unlike the layout and dataset list downloads.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {

            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetAllImportTypeListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetAllImportTypeListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // No special case for a missing operation; any fault is a failure.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetAllImportTypeListCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetAllImportTypeListCompressed() failed");
        return new ResultHolder(1, null);
    }

    // A fresh list is passed because the full overload appends the device headers to it.
    public String logon(String username, String password) {
        return this.logon(username, password, new ArrayList<>());
    }

    // Requests all layouts without extra HTTP headers.
    public ResultHolder getAllLayoutListCompressed(String token) {
        return this.getAllLayoutListCompressed(token, null);
    }

    public String logon(String username, String password, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "Logon() start");

        // split "domain\\username" into domain and simple username
        String domain = "";
        // Without a backslash, domain stays empty and the username is sent unchanged.
        if (username.contains("\\")) {
            // Without a limit, split drops trailing empty parts, but the first part always exists,
            // so index 0 is safe here.
            domain = username.split("\\\\")[0];
            // The limit of -1 keeps a trailing empty part, so "DOMAIN\" gives an empty username
            // instead of an index error. With "a\b\c", the username becomes "b" and "c" is
            // dropped.
            username = username.split("\\\\", -1)[1];
        }

        // prepare device name
        String deviceName = this.deviceId + "(" + Utils.getDeviceName() + ")";

        // SOAP VARS
        SoapSerializationEnvelope envelope = null;
        SoapObject oRequest = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        oRequest = new SoapObject(SOAP_NAMESPACE, "Logon");

        // Parameters are added as PropertyInfo objects in the order domain, username, password,
        // deviceName. With no backslash in the input, the domain property is the empty string.
        PropertyInfo soapRequestProperty = new PropertyInfo();
        soapRequestProperty.setName("domain");
        soapRequestProperty.setValue(domain);
        oRequest.addProperty(soapRequestProperty);

        soapRequestProperty = new PropertyInfo();
        soapRequestProperty.setName("username");
        soapRequestProperty.setValue(username);
        oRequest.addProperty(soapRequestProperty);

        soapRequestProperty = new PropertyInfo();
        soapRequestProperty.setName("password");
        soapRequestProperty.setValue(password);
        oRequest.addProperty(soapRequestProperty);

        // The device name combines the id with the model text without a space, giving for example
        // "ID(Model)".
        soapRequestProperty = new PropertyInfo();
        soapRequestProperty.setName("deviceName");
        soapRequestProperty.setValue(deviceName);
        oRequest.addProperty(soapRequestProperty);
        // The caller's list grows by these two headers, so a list reused for several logons
        // carries duplicates.
        httpHeaders.add(new HeaderProperty("DeviceType", "Android"));
        httpHeaders.add(new HeaderProperty("DeviceID", deviceId));

        envelope.setOutputSoapObject(oRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // Headers are always sent for logon, so the server receives the device type and id.
            connection.call(SOAP_NAMESPACE + "Logon", envelope, httpHeaders);

            // parse results
            Object result = (Object)
                    envelope.getResponse();

            // the value may come back as SoapPrimitive or as String
            Logger.log(1, TAG, "Logon() completed");
            // The token is returned only for an exact SoapPrimitive or a String; an empty body
            // makes getResponse return null and leads to the failure result.
            if (result != null && result.getClass().equals(SoapPrimitive.class))
                return ((SoapPrimitive)result).toString();
            else if (result != null && result instanceof String)
                return (String) result;

        } catch (HttpResponseException httpRe) {
            // HTTP status errors are only printed; unlike getUrls, a 401 is not told apart here
            // and also yields the empty string.
            httpRe.printStackTrace();
        } catch(Exception ex) {
            // Other exceptions, including a SoapFault thrown by getResponse, are printed but never
            // sent to errorListener.
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "Logon() failed");
        // The empty string is the only failure signal, so callers must test for it before using
        // the token.
        return "";
    }

    // Fetches all layouts as compressed bytes with the long timeout. ResultHolder codes match the
    // other downloads.
    public ResultHolder getAllLayoutListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetAllLayoutListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetAllLayoutListCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // 300, the same as getLayoutListCompressed.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetAllLayoutListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetAllLayoutListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault of any kind gives status 1.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetAllLayoutListCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetAllLayoutListCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Resets the server's synchronization log without extra HTTP headers.
    public boolean resetSynchronizationLog(String token) {
        return this.resetSynchronizationLog(token, null);
    }

    // Asks the server to reset the synchronization log for the session. It returns the server's
    // boolean answer, or false on any failure, so a server reply of false and a failure look the
    // same.
    public boolean resetSynchronizationLog(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "ResetSynchronizationLog() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "ResetSynchronizationLog");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // append header, if appropriate
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "ResetSynchronizationLog", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "ResetSynchronizationLog", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault gives false after the listener is told.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    Object responseObject = responseBody.getProperty(0);

                    // the value may come back as SoapPrimitive or as Boolean
                    Logger.log(1, TAG, "ResetSynchronizationLog() completed");
                    // The primitive text is read with Boolean.parseBoolean, so "true" in any
                    // letter case gives true and any other text, such as "1", gives false. A
                    // Boolean object is used directly.
                    if (responseObject != null && responseObject.getClass().equals(SoapPrimitive.class))
                        return Boolean.parseBoolean(((SoapPrimitive)responseObject).toString());
                    else if (responseObject != null && responseObject instanceof Boolean)
                        return (boolean) responseObject;
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "ResetSynchronizationLog() failed");
        // false also covers an empty body and an unexpected result type.
        return false;
    }

    // Requests the application list without extra HTTP headers.
    public ResultHolder getApplicationListCompressed(String token) {
        return this.getApplicationListCompressed(token, null);
    }

    // Fetches the application list as compressed bytes with the short timeout, returning
    // ResultHolder(0, bytes) or ResultHolder(1, null).
    public ResultHolder getApplicationListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetApplicationListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetApplicationListCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // 30, like the other small list downloads.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetApplicationListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetApplicationListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Any fault ends in status 1.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetApplicationListCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetApplicationListCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Uploads an attachment without extra HTTP headers.
    public long sendAttachmentCompressed(String token, ByteVector attachmentBytes) {
        return this.sendAttachmentCompressed(token, attachmentBytes, null);
    }

    // Downloads an attachment without extra HTTP headers.
    public ResultHolder getAttachmentCompressed(String token, long attachmentId) {
        return this.getAttachmentCompressed(token, attachmentId, null);
    }

    // Uploads an attachment and returns the id the server assigns, or 0 on failure. A server id of
    // 0 therefore cannot be told apart from a failure.
    public long sendAttachmentCompressed(String token, ByteVector attachmentBytes, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "SendAttachmentCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "SendAttachmentCompressed");
        soapRequest.addProperty("token", token);
        // The attachment is sent as the string form of its ByteVector. A null attachmentBytes
        // throws before the try, so it reaches the caller instead of the listener.
        soapRequest.addProperty(
                "attachmentData",
                attachmentBytes.toString()
        );
        envelope.setOutputSoapObject(soapRequest);
        // Long timeout because the request carries the attachment payload.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "SendAttachmentCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "SendAttachmentCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault ends in the 0 result after the listener is told.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    Object responseObject = responseBody.getProperty(0);

                    Logger.log(1, TAG, "SendAttachmentCompressed() completed");
                    // A SoapPrimitive is read with Long.parseLong. Non-numeric text throws
                    // NumberFormatException, which the catch turns into 0. A Number object is
                    // converted with longValue.
                    if (responseObject != null && responseObject.getClass().equals(SoapPrimitive.class))
                        return Long.parseLong(((SoapPrimitive)responseObject).toString());
                    else if (responseObject != null && responseObject instanceof Number)
                        return ((Number) responseObject).longValue();
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "SendAttachmentCompressed() failed");
        // 0 covers faults, exceptions, empty bodies and unexpected result types.
        return 0;
    }

    // Downloads one attachment by id as compressed bytes with the long timeout. Result codes match
    // the other ResultHolder fetches.
    public ResultHolder getAttachmentCompressed(String token, long attachmentId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetAttachmentCompressed() start for " + attachmentId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetAttachmentCompressed");
        soapRequest.addProperty("token", token);
        // The attachment id is sent as a long property.
        soapRequest.addProperty("attachmentId", attachmentId);
        envelope.setOutputSoapObject(soapRequest);
        // 300, suited to a binary payload.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetAttachmentCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetAttachmentCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Any fault yields status 1.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetAttachmentCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetAttachmentCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Uploads a dataset without extra HTTP headers.
    public long sendDatasetCompressed(String token, ByteVector datasetBytes) {
        return this.sendDatasetCompressed(token, datasetBytes, null);
    }

    // Downloads a basemap attachment without extra HTTP headers.
    public ResultHolder getBasemapAttachmentCompressed(String token, long basemapId) {
        return this.getBasemapAttachmentCompressed(token, basemapId, null);
    }

    // Uploads a dataset and returns the server-assigned id, or 0 on failure, using the same number
    // parsing as sendAttachmentCompressed.
    public long sendDatasetCompressed(String token, ByteVector datasetBytes, List<HeaderProperty> httpHeaders) {

        // Logs through android.util.Log directly instead of Logger, and includes the whole
        // serialized payload, so large datasets produce very long log lines. A null datasetBytes
        // throws here, before the try.
        Log.i(TAG, "SendDatasetCompressed() start for " + datasetBytes.toString());

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "SendDatasetCompressed");
        soapRequest.addProperty("token", token);
        soapRequest.addProperty(
                "datasetBytes",
                datasetBytes.toString()
        );
        envelope.setOutputSoapObject(soapRequest);
        // Long timeout for the upload.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "SendDatasetCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "SendDatasetCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Faults give the 0 result.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    Object responseObject = responseBody.getProperty(0);

                    Logger.log(1, TAG, "SendDatasetCompressed() completed");
                    // Same two accepted shapes as the attachment upload: numeric text in a
                    // SoapPrimitive, or a Number.
                    if (responseObject != null && responseObject.getClass().equals(SoapPrimitive.class))
                        return Long.parseLong(((SoapPrimitive)responseObject).toString());
                    else if (responseObject != null && responseObject instanceof Number)
                        return ((Number) responseObject).longValue();
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "SendDatasetCompressed() failed");
        // As with attachments, 0 is both the failure value and a possible server id.
        return 0;
    }

    // Downloads one basemap attachment by id as compressed bytes with the long timeout.
    public ResultHolder getBasemapAttachmentCompressed(String token, long basemapId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetBasemapAttachmentCompressed() start for " + basemapId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetBasemapAttachmentCompressed");
        soapRequest.addProperty("token", token);
        // The basemap id is sent as a long property.
        soapRequest.addProperty("basemapId", basemapId);
        envelope.setOutputSoapObject(soapRequest);
        // 300, for a binary download.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetBasemapAttachmentCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetBasemapAttachmentCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Faults end in status 1.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetBasemapAttachmentCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetBasemapAttachmentCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Uploads a log file without extra HTTP headers.
    public boolean sendDeviceLogFile(String token, ByteVector fileBytes) {
        return this.sendDeviceLogFile(token, fileBytes, null);
    }

    // Uploads a device log file and returns the server's boolean answer, or false on failure. No
    // start message is logged for this operation.
    public boolean sendDeviceLogFile(String token, ByteVector fileBytes, List<HeaderProperty> httpHeaders) {

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "SendDeviceLogFile");
        soapRequest.addProperty("token", token);
        // The file is sent as the string form of its ByteVector. A null fileBytes throws before
        // the try and reaches the caller.
        soapRequest.addProperty(
                "fileBytes",
                fileBytes.toString()
        );
        envelope.setOutputSoapObject(soapRequest);
        // Long timeout for the upload.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "SendDeviceLogFile", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "SendDeviceLogFile", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault gives false after the listener is told.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    Object responseObject = responseBody.getProperty(0);

                    Logger.log(1, TAG, "SendDeviceLogFile() completed");
                    // Parsed with Boolean.parseBoolean, as in resetSynchronizationLog, so only
                    // "true" in any letter case counts as success.
                    if (responseObject != null && responseObject.getClass().equals(SoapPrimitive.class))
                        return Boolean.parseBoolean(((SoapPrimitive)responseObject).toString());
                    else if (responseObject != null && responseObject instanceof Boolean)
                        return (boolean) responseObject;
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "SendDeviceLogFile() failed");
        // false covers a server refusal and every failure path alike.
        return false;
    }

    // Requests the basemap list without extra HTTP headers.
    public ResultHolder getBasemapListCompressed(String token) {
        return this.getBasemapListCompressed(token, null);
    }

    // Fetches the basemap list as compressed bytes with the short timeout. A server lacking the
    // operation yields ResultHolder(0, null), as in the LIMS and ticket sequence fetches.
    public ResultHolder getBasemapListCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetBasemapListCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetBasemapListCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // 30, unlike the basemap attachment download.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetBasemapListCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetBasemapListCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            if (response instanceof SoapFault) {
                // A null faultstring would throw in the prefix check, and the catch turns that
                // into status 1.
                soapFault = (SoapFault) response;

                // method not offered by the server
                if (soapFault.faultstring.startsWith("Server did not recognize the value of HTTP Header SOAPAction")) {
                    Logger.log(1, TAG, "GetBasemapListCompressed() not found");
                    // Not-found is reported as status 0 with null data, and the listener is not
                    // told.
                    return new ResultHolder(0, null);
                }

                Exception ex = new Exception(soapFault.faultstring);
                // Only other faults reach the listener.
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetBasemapListCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetBasemapListCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Asks the server whether the token is still valid. It sends no extra headers, and returns
    // true only for a reply reading "true" in any letter case; anything else, including any
    // failure, gives false.
    public boolean verifyToken(String token) {

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "VerifyToken");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            connection.call(SOAP_NAMESPACE + "VerifyToken", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault gives false after the listener is told, so a server-side rejection and a
            // network error look the same to the caller.
            if (response instanceof SoapFault) {
                SoapFault soapFault = (SoapFault) response;

                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);

            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    Object responseObject = responseBody.getProperty(0);

                    Logger.log(1, TAG, "VerifyToken() completed");
                    // Compares with equalsIgnoreCase, so "True" and "TRUE" pass, while "1" or
                    // "yes" do not.
                    if (responseObject != null && responseObject.getClass().equals(SoapPrimitive.class))
                        return ((SoapPrimitive)responseObject).toString().equalsIgnoreCase("true");
                    else if (responseObject != null && responseObject instanceof String)
                        return ((String)responseObject).equalsIgnoreCase("true");
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "VerifyToken() failed");
        // The failure log is also written when the server simply answers false through an empty or
        // unexpected body.
        return false;
    }

    // Downloads one dataset without extra HTTP headers.
    public ResultHolder getDatasetCompressed(String token, long datasetId) {
        return this.getDatasetCompressed(token, datasetId, null);
    }

    // Get global & custom ids from the server when they're not yet cached locally
    public final void refreshCachedIds(String token, List<HeaderProperty> httpHeaders) {

        // ensure we have a global id
        if (SettingsManager.getNextServerGlobalId(context).equals("")) {

            // retrieve from server and cache
            String newServerGlobalId = getNextGlobalServerId(token, httpHeaders);
            // The server answer is stored unchecked; after a failed request getNextGlobalServerId
            // returns the empty string, and that is what gets stored.
            SettingsManager.setNextServerGlobalId(newServerGlobalId, context);
        }

        // ensure we have a queued value for the global id
        int globalSequenceUpperLimit = Integer.parseInt(IdGenerator.repeatNines(4, false));
        // A queued global id is requested once the client's global counter is within 1000 of the
        // limit and no queued value exists. If repeatNines(4, false) parses to 9999, the threshold
        // is 8999: a counter of 8999 or more triggers the request, while 8998 does not.
        if (SettingsManager.getClientGlobalId(context) >= (globalSequenceUpperLimit - 1000) &&
            SettingsManager.getQueuedServerGlobalId(context).equals("")) {

            // retrieve from server and cache
            String newQueuedServerGlobalId = getNextGlobalServerId(token, httpHeaders);
            // Stored unchecked, like the current global id, so a failed request stores the empty
            // string.
            SettingsManager.setQueuedServerGlobalId(newQueuedServerGlobalId, context);
        }

        // Expected to be a ';'-separated list of keys; null or empty skips the custom-sequence
        // part entirely.
        String customIdKeys = SettingsManager.getCustomIdKeys(context);

        // has custom sequences been configured?
        if (customIdKeys != null && !customIdKeys.equals("")) {

            // process each configured key, separated by ';'
            String[] idKeys = customIdKeys.split(";");
            int clientIdUpperLimit = 0;

            // Each key is handled on its own, so a failed request for one key does not stop the
            // others. String.split drops trailing empty strings, so "A;B;" yields two keys, but an
            // empty key between two separators is still processed.
            for (String idPart : idKeys) {

                // Index 1 of the parsed spec is taken as the digit count of that sequence; it is
                // used only for the depletion limit below.
                int paddedLength = IdGenerator.parseLengthSpec(idPart)[1];

                // request a new id if nothing is known locally yet
                String localValue = SettingsManager.getStringValue(idPart, context);
                // isEmpty is called on the result, so getStringValue must return a non-null string
                // for keys it does not know.
                if (localValue.isEmpty()) {

                    // ask server for a ready-to-be-used id
                    String nextId = getNextCustomServerId(idPart, token, httpHeaders);
                    // The fetched id is saved without checking, so an empty answer from a failed
                    // request is saved as well.
                    SettingsManager.saveCustomIdKey(idPart, nextId, context);
                }

                // limit is 1000 below the maximum of the sequence length; short sequences (length <= 3) use -1
                clientIdUpperLimit = -1;
                // Example: for a length of 6, if repeatNines(6, false) parses to 999999, the limit
                // is 998999. For a length of 3 or less the limit stays -1, so any client id of 0
                // or more asks for a queued value whenever none is stored.
                if (paddedLength > 3) {
                    // Integer.parseInt limits the usable length: a string of digits must fit in an
                    // int for the parse to succeed.
                    clientIdUpperLimit = Integer.parseInt(IdGenerator.repeatNines(paddedLength, false)) - 1000;
                }

                // The check below uses strict >, while the global check uses >=, so a custom
                // client id exactly at the limit does not trigger a request.
                int clientId = SettingsManager.getClientId(idPart, context);

                // when the client ids are nearly depleted, get a new queued id
                if (clientId > clientIdUpperLimit) {

                    // ensure we have a queued value for the custom id part
                    String queuedValue = SettingsManager.getQueuedValue(idPart, context);

                    // nothing present, ask for a new queue
                    if (queuedValue.isEmpty()) {

                        // get a new one from the server
                        String queuedId = getNextCustomServerId(idPart, token, httpHeaders);
                        // Fetched only when nothing is queued, so repeated refreshes near the
                        // limit make at most one request per key until the stored queued value is
                        // empty again.
                        SettingsManager.setQueuedValue(idPart, queuedId, context);
                    }
                }
            }
        }
    }

    // Downloads one dataset by id as compressed bytes with the long timeout. It returns
    // ResultHolder(0, bytes) on success and ResultHolder(1, null) otherwise, and unlike the
    // dataset list it runs no id refresh first.
    public ResultHolder getDatasetCompressed(String token, long datasetId, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetDatasetCompressed() start for " + datasetId);

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetDatasetCompressed");
        soapRequest.addProperty("token", token);
        // The dataset id is sent as a long property.
        soapRequest.addProperty("datasetId", datasetId);
        envelope.setOutputSoapObject(soapRequest);
        // 300, the same as the dataset list download.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetDatasetCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetDatasetCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // Any fault yields status 1.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetDatasetCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetDatasetCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Every request asks the factory for its transport through here. The server name and path are
    // re-read first, so a changed setting takes effect on the next call without a new client. The
    // timeout is passed through untouched.
    public final HttpTransportSE createTransport(int timeout) {

        // ensure we have a local reference to the latest settings (Server Name, ...)
        this.serverUrl = SettingsManager.getServerName(context);
        // Both public fields are overwritten here, which is why values assigned to them from
        // outside do not last.
        this.serverNamespace = SettingsManager.getServerPath(context);

        // The stored Context goes to the factory as well, so a client whose context is null fails
        // at this point, outside every try block.
        return HttpConnectionFactory.createConnection(serverUrl, serverNamespace, timeout, context);
    }

    // Requests dataset item attachments without extra HTTP headers.
    public ResultHolder getDatasetItemAttachmentsCompressed(String token) {
        return this.getDatasetItemAttachmentsCompressed(token, null);
    }

    // Triggers a single-sign-on password change for the session. It returns true when call does
    // not throw; the reply body is not examined.
    public boolean ssoChangePassword(String token) {

        Logger.log(1, TAG, "SSOChangePassword() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "SsoChangePassword");
        // The session token is the only parameter.
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        //invoke SOAP request
        try {
            // Header-less call; no device headers are sent.
            connection.call(SOAP_NAMESPACE + "SsoChangePassword", envelope);
        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
            Logger.log(1, TAG, "SSOChangePassword() failed");
            // False only after an exception, which has been passed to the listener already.
            return false;
        }

        Logger.log(1, TAG, "SSOChangePassword() completed");
        return true;
    }

    // Fetches the attachments of dataset items as compressed bytes with the long timeout, with the
    // usual ResultHolder codes.
    public ResultHolder getDatasetItemAttachmentsCompressed(String token, List<HeaderProperty> httpHeaders) {

        Logger.log(1, TAG, "GetDatasetItemAttachmentsCompressed() start");

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;
        SoapPrimitive soapResult = null;
        SoapFault soapFault = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "GetDatasetItemAttachmentsCompressed");
        soapRequest.addProperty("token", token);
        envelope.setOutputSoapObject(soapRequest);
        // 300, shared with the other dataset downloads.
        HttpTransportSE connection = this.createTransport(300);

        //invoke SOAP request
        try {
            if (null != httpHeaders)
                connection.call(SOAP_NAMESPACE + "GetDatasetItemAttachmentsCompressed", envelope, httpHeaders);
            else
                connection.call(SOAP_NAMESPACE + "GetDatasetItemAttachmentsCompressed", envelope);

            // parse results
            Object response = envelope.bodyIn;

            // A fault ends in status 1.
            if (response instanceof SoapFault) {
                soapFault = (SoapFault) response;
                Exception ex = new Exception(soapFault.faultstring);
                if (errorListener != null) this.errorListener.onError(ex);
            } else {

                SoapObject responseBody = (SoapObject) response;

                if (responseBody.getPropertyCount() > 0) {
                    soapResult = (SoapPrimitive) responseBody.getProperty(0);
                    ByteVector returnValue = new ByteVector(soapResult);
                    Logger.log(1, TAG, "GetDatasetItemAttachmentsCompressed() completed");
                    return new ResultHolder(0, returnValue);
                }
            }

        } catch(Exception ex) {
            if (errorListener != null) this.errorListener.onError(ex);
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "GetDatasetItemAttachmentsCompressed() failed");
        return new ResultHolder(1, null);
    }

    // Logs on with an encrypted single-sign-on id token through the LogonWithSsoIdToken operation.
    // It returns the session token string, or "" on any failure, without calling errorListener.
    // Unlike logon, it sends no device headers.
    public String ssoLogin(String idTokenEncrypted) {

        Logger.log(1, TAG, "SSOLogin() start");

        // prepare device name
        String deviceName = this.deviceId + "(" + Utils.getDeviceName() + ")";

        // SOAP VARS
        SoapSerializationEnvelope envelope  = null;
        SoapObject soapRequest              = null;

        // prepare SOAP envelope
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.implicitTypes = true;

        // prepare SOAP request
        soapRequest = new SoapObject(SOAP_NAMESPACE, "LogonWithSsoIdToken");
        // The encrypted token is forwarded as received; no decoding happens here.
        soapRequest.addProperty("idTokenEncrypted", idTokenEncrypted);
        // Built the same way as in logon: device id directly followed by the model text in
        // parentheses.
        soapRequest.addProperty("deviceName", deviceName);
        envelope.setOutputSoapObject(soapRequest);
        // Short timeout.
        HttpTransportSE connection = this.createTransport(30);

        // invoke SOAP request
        try {

            // No header overload is used, so DeviceType and DeviceID are not sent on this logon
            // path.
            connection.call(SOAP_NAMESPACE + "LogonWithSsoIdToken", envelope);

            // parse results
            Object result = (Object) envelope.getResponse();

            // the value may come back as SoapPrimitive or as String
            Logger.log(1, TAG, "SSOLogin() completed");
            // The same string extraction as logon; an empty body gives null from getResponse and
            // leads to the failure result.
            if (result != null && result.getClass().equals(SoapPrimitive.class))
                return ((SoapPrimitive)result).toString();
            else if (result != null && result instanceof String)
                return (String) result;

        } catch (HttpResponseException httpRe) {
            // HTTP status errors, including 401, are only printed and end in the empty string.
            httpRe.printStackTrace();
        } catch(Exception ex) {
            // A SoapFault thrown by getResponse also ends here and is only printed.
            ex.printStackTrace();
        }

        Logger.log(1, TAG, "SSOLogin() failed");
        // Callers must check for the empty string before using the returned token.
        return "";
    }
}
