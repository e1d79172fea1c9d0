/*
 * Plain data carrier for device, subscription, trial, tracker and APK attributes, with a getter
 * and setter for every field. It contains no validation and no logic. Each field is also public,
 * so a direct write and a setter call have the same effect.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import com.quavitec.intelligent.privacy.sentinel.enums.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;

public class TrafficControllerAttributes {

    /**
     * Like the other enum fields, this is null until assigned.
     */
    public DevicePhase devicePhase;
    /**
     * The Long fields are boxed and default to null, unlike the boolean fields, which default to
     * false. Unboxing an unset one into a long throws a NullPointerException.
     */
    public Long subscriptionEndDate;
    public String trackerUrl;
    /**
     * The version values are kept as text, so ordering them requires parsing first.
     * String.compareTo would place "10" before "9".
     */
    public String minimumAppVersion;
    public String actualTrackerVersion;
    public String trackerVersion;
    public ActivationSource activationSource;
    /**
     * An unset flag reads as false, which cannot be told apart from an explicit false.
     */
    public boolean validDevice;
    public boolean autoRenewalEnabled;
    /**
     * Total and used trial days are independent fields, and nothing here keeps trialDaysUsed at or
     * below totalTrialDays.
     */
    public Long totalTrialDays;
    public ActivationOrderSubscriptionTypes subscriptionType;
    public TrialStatus trialStatus;
    public Long trialDaysUsed;
    /**
     * Trial dates are Strings while subscriptionEndDate and statusLastUpdated are Longs, so the
     * two kinds of date need different handling.
     */
    public String trialStartDate;
    public String trialEndDate;
    public String apkUrl;
    /**
     * The version code is held as a String, not a number.
     */
    public String apkVersionCode;
    public String apkVersionName;
    public Long statusLastUpdated;

    public ActivationSource getActivationSource() {
        return activationSource;
    }

    public String getActualTrackerVersion() {
        return actualTrackerVersion;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getApkVersionCode() {
        return apkVersionCode;
    }

    public String getApkVersionName() {
        return apkVersionName;
    }

    public DevicePhase getDevicePhase() {
        return devicePhase;
    }

    public String getMinimumAppVersion() {
        return minimumAppVersion;
    }

    public Long getStatusLastUpdated() {
        return statusLastUpdated;
    }

    public Long getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public ActivationOrderSubscriptionTypes getSubscriptionType() {
        return subscriptionType;
    }

    public Long getTotalTrialDays() {
        return totalTrialDays;
    }

    public String getTrackerUrl() {
        return trackerUrl;
    }

    public String getTrackerVersion() {
        return trackerVersion;
    }

    public Long getTrialDaysUsed() {
        return trialDaysUsed;
    }

    public String getTrialEndDate() {
        return trialEndDate;
    }

    public String getTrialStartDate() {
        return trialStartDate;
    }

    public TrialStatus getTrialStatus() {
        return trialStatus;
    }

    /**
     * Boolean accessors use the is prefix, and all other accessors use get.
     */
    public boolean isAutoRenewalEnabled() {
        return autoRenewalEnabled;
    }

    public boolean isValidDevice() {
        return validDevice;
    }

    /**
     * Setters only assign. They neither copy nor check their argument.
     */
    public void setActivationSource(ActivationSource activationSource) {
        this.activationSource = activationSource;
    }

    public void setActualTrackerVersion(String actualTrackerVersion) {
        this.actualTrackerVersion = actualTrackerVersion;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setApkVersionCode(String apkVersionCode) {
        this.apkVersionCode = apkVersionCode;
    }

    public void setApkVersionName(String apkVersionName) {
        this.apkVersionName = apkVersionName;
    }

    public void setAutoRenewalEnabled(boolean autoRenewalEnabled) {
        this.autoRenewalEnabled = autoRenewalEnabled;
    }

    public void setDevicePhase(DevicePhase devicePhase) {
        this.devicePhase = devicePhase;
    }

    public void setMinimumAppVersion(String minimumAppVersion) {
        this.minimumAppVersion = minimumAppVersion;
    }

    public void setStatusLastUpdated(Long statusLastUpdated) {
        this.statusLastUpdated = statusLastUpdated;
    }

    public void setSubscriptionEndDate(Long subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public void setSubscriptionType(ActivationOrderSubscriptionTypes subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setTotalTrialDays(Long totalTrialDays) {
        this.totalTrialDays = totalTrialDays;
    }

    public void setTrackerUrl(String trackerUrl) {
        this.trackerUrl = trackerUrl;
    }

    public void setTrackerVersion(String trackerVersion) {
        this.trackerVersion = trackerVersion;
    }

    public void setTrialDaysUsed(Long trialDaysUsed) {
        this.trialDaysUsed = trialDaysUsed;
    }

    public void setTrialEndDate(String trialEndDate) {
        this.trialEndDate = trialEndDate;
    }

    public void setTrialStartDate(String trialStartDate) {
        this.trialStartDate = trialStartDate;
    }

    public void setTrialStatus(TrialStatus trialStatus) {
        this.trialStatus = trialStatus;
    }

    public void setValidDevice(boolean validDevice) {
        this.validDevice = validDevice;
    }
}
