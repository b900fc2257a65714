// Stand-in for the ArcGIS Runtime SDK (not served by any registry): what a feature query asks for.
package com.esri.arcgisruntime.data;

public class QueryParameters {
    private String whereClause = "";

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }
}
