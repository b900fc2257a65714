/*
 * Describes one sync server by id, display name, server name and service path, with static helpers
 * that convert it to and from string maps and, through Gson, JSON. Both inbound paths, fromJson
 * and listFromJson, go through fromMap, which applies isValid, so an invalid entry comes back as
 * null or is dropped from the list. toMap writes the same keys that fromMap reads (ID,
 * DisplayName, ServerName, ServicePath), so a list written by toJsonList can be read back by
 * listFromJson. defaultServers builds three entries from string resources.
 */
package app.formula;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvavex.urbanforestry.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerConfig {
    /**
     * Boxed so that a missing id can stay null; toMap writes a null id as an empty string, and
     * fromMap leaves the id null when it reads one.
     */
    public Integer id;
    public String displayName;
    public String serverName;
    public String servicePath;

    public String getDisplayName() {
        return displayName;
    }

    public Integer getId() {
        return id;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    /**
     * Used by fromMap and defaultServers, which fill the fields through the setters afterwards.
     */
    public ServerConfig() {

    }

    public ServerConfig(int id, String displayName, String serverName, String servicePath) {
        this.id = id;
        this.displayName = displayName;
        this.serverName = serverName;
        this.servicePath = servicePath;
    }

    /**
     * Ids 1 to 3 are fixed here, while the texts come from resources and are trimmed of
     * surrounding whitespace; the resulting list is not passed through isValid.
     */
    public static ArrayList<ServerConfig> defaultServers(Context context) {
        ArrayList<ServerConfig> lst = new ArrayList<>();

        ServerConfig server1 = new ServerConfig();
        server1.setId(1);
        server1.setDisplayName(context.getString(R.string.ServerConfiguration1DisplayName).trim());
        server1.setServerName(context.getString(R.string.ServerConfiguration1ServerName).trim());
        server1.setServicePath(context.getString(R.string.ServerConfiguration1ServicePath).trim());
        lst.add(server1);

        ServerConfig server2 = new ServerConfig();
        server2.setId(2);
        server2.setDisplayName(context.getString(R.string.ServerConfiguration2DisplayName).trim());
        server2.setServerName(context.getString(R.string.ServerConfiguration2ServerName).trim());
        server2.setServicePath(context.getString(R.string.ServerConfiguration2ServicePath).trim());
        lst.add(server2);

        ServerConfig server3 = new ServerConfig();
        server3.setId(3);
        server3.setDisplayName(context.getString(R.string.ServerConfiguration3DisplayName).trim());
        server3.setServerName(context.getString(R.string.ServerConfiguration3ServerName).trim());
        server3.setServicePath(context.getString(R.string.ServerConfiguration3ServicePath).trim());
        lst.add(server3);

        return lst;
    }

    public static HashMap<String, String> toMap(ServerConfig serverConfig) {
        HashMap<String, String> serverConfigDict = new HashMap<>();
        // A null id is written as an empty string, not left out, e.g. id null gives ID "", which
        // fromMap turns back into a null id.
        serverConfigDict.put("ID", serverConfig.getId() == null ? "" : Integer.toString(serverConfig.getId()));
        serverConfigDict.put("DisplayName", serverConfig.getDisplayName());
        serverConfigDict.put("ServerName", serverConfig.getServerName());
        serverConfigDict.put("ServicePath", serverConfig.getServicePath());
        return serverConfigDict;
    }

    /**
     * The id is not checked, so a config whose three strings are non-empty is valid even without
     * one; whitespace-only strings also pass, since nothing is trimmed here.
     */
    public static boolean isValid(ServerConfig serverConfig) {
        if (serverConfig == null ||
                serverConfig.getDisplayName() == null || serverConfig.getDisplayName().equals("") ||
                serverConfig.getServerName() == null || serverConfig.getServerName().equals("") ||
                serverConfig.getServicePath() == null || serverConfig.getServicePath().equals(""))
        {
            return false;
        }
        return true;
    }

    public static ServerConfig fromMap(HashMap<String, String> serverConfigDict) {
        ServerConfig serverConfig = new ServerConfig();
        // Integer.valueOf is not wrapped in a try, so a non-numeric ID such as "abc" raises
        // NumberFormatException to the caller.
        if (serverConfigDict.get("ID") != null && !serverConfigDict.get("ID").equals("")) {
            serverConfig.setId(Integer.valueOf(serverConfigDict.get("ID")));
        }
        serverConfig.setDisplayName(serverConfigDict.get("DisplayName"));
        serverConfig.setServerName(serverConfigDict.get("ServerName"));
        serverConfig.setServicePath(serverConfigDict.get("ServicePath"));

        // Returns null instead of a partly filled object, so every caller has to check for null.
        return isValid(serverConfig) ? serverConfig : null;
    }

    public static ArrayList<ServerConfig> listFromJson(String serversJson) {
        ArrayList<ServerConfig> lst = new ArrayList<>();
        // Gson returns null for a null or empty input string, which the check below turns into an
        // empty list.
        ArrayList<HashMap<String, String>> mapList =
                new Gson().fromJson(serversJson, new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
        if (mapList == null) {
            return lst; // no configured servers found
        }

        // Entries that fail isValid are skipped, so the result can be shorter than the JSON array
        // while keeping its order.
        for (HashMap<String, String> serverMap : mapList) {
            ServerConfig serverConfig = fromMap(serverMap);
            if (serverConfig != null) {
                lst.add(serverConfig);
            }
        }
        return lst;
    }

    public static String toJsonList(ArrayList<ServerConfig> lst) {
        ArrayList<HashMap<String, String>> mapList = new ArrayList<>();
        // Entries are written as they are, without isValid, in list order.
        for (ServerConfig serverConfig : lst) {
            mapList.add(ServerConfig.toMap(serverConfig));
        }
        return new Gson().toJson(mapList,
                new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
    }

    public static ServerConfig fromJson(String connectOptionsJson) {
        HashMap<String, String> optionsDict = new Gson().fromJson(connectOptionsJson,
                new TypeToken<HashMap<String, String>>() {}.getType());
        // Covers a null or empty input; a map that is present but invalid also yields null,
        // through fromMap.
        if (optionsDict == null) {
            return null;
        } else {
            return ServerConfig.fromMap(optionsDict);
        }
    }
}
