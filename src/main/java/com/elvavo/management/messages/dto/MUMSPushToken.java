/*
 * Serializable holder with six slots, one MUMSPushTokenValue per push channel. Each slot is null
 * until set, and each getter fixes the JSON key to the upper-case slot name.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MUMSPushToken implements Serializable {
    private static final long serialVersionUID = -8314192026050579632L;

    private MUMSPushTokenValue JPUSH;
    private MUMSPushTokenValue GCM;
    private MUMSPushTokenValue MQTT;
    private MUMSPushTokenValue XIAOMI;
    private MUMSPushTokenValue HUAWEI;
    private MUMSPushTokenValue FCM;

    @JsonProperty("JPUSH")
    public MUMSPushTokenValue getJPUSH() {
        return JPUSH;
    }

    public void setJPUSH(MUMSPushTokenValue value) {
        JPUSH = value;
    }

    @JsonProperty("GCM")
    public MUMSPushTokenValue getGCM() {
        return GCM;
    }

    public void setGCM(MUMSPushTokenValue value) {
        GCM = value;
    }

    @JsonProperty("MQTT")
    public MUMSPushTokenValue getMQTT() {
        return MQTT;
    }

    public void setMQTT(MUMSPushTokenValue value) {
        MQTT = value;
    }

    @JsonProperty("XIAOMI")
    public MUMSPushTokenValue getXIAOMI() {
        return XIAOMI;
    }

    public void setXIAOMI(MUMSPushTokenValue value) {
        XIAOMI = value;
    }

    @JsonProperty("HUAWEI")
    public MUMSPushTokenValue getHUAWEI() {
        return HUAWEI;
    }

    public void setHUAWEI(MUMSPushTokenValue value) {
        HUAWEI = value;
    }

    @JsonProperty("FCM")
    public MUMSPushTokenValue getFCM() {
        return FCM;
    }

    public void setFCM(MUMSPushTokenValue value) {
        FCM = value;
    }

    @Override
    public String toString() {
        // Prints all six slots, and an unset slot shows as "null".
        return "MUMSPushToken{" +
                "JPUSH=" + JPUSH +
                ", GCM=" + GCM +
                ", MQTT=" + MQTT +
                ", XIAOMI=" + XIAOMI +
                ", HUAWEI=" + HUAWEI +
                ", FCM=" + FCM +
                '}';
    }
}
