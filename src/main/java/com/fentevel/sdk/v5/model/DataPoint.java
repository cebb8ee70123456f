/*
 * A data point, either as a product's definition from data-point/list (index and dataType) or as
 * a value to set or read on a device (id or index, and value). The definition's type arrives under
 * dataType or, from older servers, under pointType.
 */
package com.fentevel.sdk.v5.model;

import com.google.gson.annotations.SerializedName;

public class DataPoint {
    private int id;
    private String index;
    private Object value;
    private int type;
    @SerializedName(value = "dataType", alternate = {"pointType"})
    private int dataType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
