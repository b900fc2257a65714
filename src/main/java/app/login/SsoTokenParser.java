/*
 * Reads a JSON object from UTF-8 bytes and returns a map holding its non-empty "username" and
 * "token" string values, skipping every other key. Parsing errors are printed rather than thrown,
 * and whatever was collected before the error is returned, so an empty map means neither field was
 * read.
 */
package app.login;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import app.util.Logger;

public class SsoTokenParser {
    public final static String tag = "a";

    /**
     * Example: {"username":"u1","token":"t1","x":1} gives {username=u1, token=t1}, while an
     * empty-string username leaves that key out.
     */
    public static HashMap<String, String> parseLoginToken(byte[] loginData) {
        Logger.log(1, tag, "parseSSOLoginToken() started");

        HashMap<String,String> data = new HashMap<String, String>();

        JsonReader jsonReader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(loginData), StandardCharsets.UTF_8));

        try
        {
            jsonReader.beginObject();

            while (jsonReader.hasNext())
            {
                String name = jsonReader.nextName();
                switch (name) {
                    case "username":
                        // A JSON null username is consumed so the reader moves past it without
                        // storing anything.
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.nextNull();
                            break;
                        }
                        name = jsonReader.nextString();
                        if (name != null && !name.equals("")) {
                            data.put("username", name);
                        }
                        break;
                    case "token":
                        name = jsonReader.nextString();
                        if (name != null && !name.equals("")) {
                            data.put("token", name);
                        }
                        break;
                    default:
                        // skipValue discards nested objects and arrays whole, so unknown keys of
                        // any type are tolerated.
                        jsonReader.skipValue();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                jsonReader.endObject();
                jsonReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
