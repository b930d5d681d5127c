/*
 * Holds one activated license feature with its activation, expiry and grace-end dates, and answers
 * time-based questions by comparing those dates with the current clock on every call. A trial
 * license stays valid only until expiry, a subscription until its grace period ends.
 */
package com.meldevo.pcns.licensing;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.codec.binary.StringUtils;

@Data
public class LicenseDetails {
    @NonNull private final String featureName;
    @NonNull private final Date activationDate; 
    @NonNull private final Date expiryDate;
    @NonNull private final Date endOfGracePeriodDate;
    private final int quantity;
    private final String version;
    @NonNull private final LicenseType type;
    /**
     * Width of the warning window before expiry used by isInPreExpiryPeriod; as a non-static field
     * it also takes part in the Lombok-generated equals, hashCode and toString.
     */
    public final long POST_EXPIRATION_NOTICE_PERIOD_DAYS = 60;

    public LicenseDetails(
        @NonNull LicenseType type, 
        @NonNull String featureName,
        @NonNull Date activationDate,
        @NonNull Date expiryDate,
        @NonNull Date endOfGracePeriodDate,
        int quantity,
        String version) {
        this.type = type;
        this.featureName = featureName;
        this.activationDate = activationDate;
        this.expiryDate = expiryDate;
        this.endOfGracePeriodDate = endOfGracePeriodDate;
        this.quantity = quantity;
        this.version = version;
    }

    public boolean isValid() {
        return isNotExpired();
    }

    public boolean isNamed(@NonNull String name) {
        return StringUtils.equals(this.featureName, name);
    }

    public boolean isNotExpired() {
        return (this.type == LicenseType.TRIAL) ?
                this.expiryDate.after(new Date()) :  this.endOfGracePeriodDate.after(new Date());
    }   

    public long getNumberOfDaysTillEndOfGracePeriod() {
        Date currentSystemDate = new Date();
        final long diff = getEndOfGracePeriodDate().getTime() - currentSystemDate.getTime();

        // toDays truncates toward zero, so 36 hours left gives 1, and a grace end already passed
        // gives zero or a negative count.
        final long days = TimeUnit.MILLISECONDS.toDays(diff);
        return days;
    }

    public long getNumberOfDaysInGracePeriod() {
        final long diff = getEndOfGracePeriodDate().getTime() - getExpiryDate().getTime();

        final long days = TimeUnit.MILLISECONDS.toDays(diff);
        return days;
    }

    public long getNumberOfDaysTillLicenseExpires() {
        final long diff = getExpiryDate().getTime() - (new Date()).getTime();

        final long days = TimeUnit.MILLISECONDS.toDays(diff);
        return days;
    }

    public boolean shouldCheckForUpdatedLicense() {
        // True inside the notice window, or on the one day just after expiry when the whole days
        // left equal grace length minus one; with a 30-day grace this matches while 29 days
        // remain.
        long gracePeriodDays = getNumberOfDaysInGracePeriod() -1;
        return isInPreExpiryPeriod() || getNumberOfDaysTillEndOfGracePeriod() == gracePeriodDays;
    }

    public boolean isInPreExpiryPeriod() {
        final long currentSystemDateInMillis = (new Date()).getTime();
        final long postExpirationNoticePeriodDaysInMillis = TimeUnit.DAYS.toMillis(POST_EXPIRATION_NOTICE_PERIOD_DAYS);        
        // Strictly before expiry yet less than 60 days from it: expiry in 59 days gives true, in
        // 61 days false, and once expired false.
        return currentSystemDateInMillis < getExpiryDate().getTime()
                && currentSystemDateInMillis + postExpirationNoticePeriodDaysInMillis > getExpiryDate().getTime();
    }

    public boolean isInGracePeriod() {
        final Date currentSystemDate = new Date();
        // Both bounds are exclusive, so the exact expiry or grace-end instant is not counted as
        // grace.
        return currentSystemDate.after(this.expiryDate) && currentSystemDate.before(this.endOfGracePeriodDate);
    }
}
