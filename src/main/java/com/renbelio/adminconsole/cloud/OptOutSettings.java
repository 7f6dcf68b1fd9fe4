package com.renbelio.adminconsole.cloud;

import com.renbelio.adminconsole.OptOutFrequency;

import java.util.Objects;

/**
 * The SMS opt-out settings of a campaign, the body of the messaging configuration service's
 * opt-out calls. Equal when all three values are equal, so callers can skip unchanged updates.
 */
public class OptOutSettings {

    private OptOutFrequency autoOptOut;
    private String optOutPhrase;
    private String stopKeyword;

    public OptOutFrequency getAutoOptOut() {
        return autoOptOut;
    }

    public void setAutoOptOut(OptOutFrequency autoOptOut) {
        this.autoOptOut = autoOptOut;
    }

    public String getOptOutPhrase() {
        return optOutPhrase;
    }

    public void setOptOutPhrase(String optOutPhrase) {
        this.optOutPhrase = optOutPhrase;
    }

    public String getStopKeyword() {
        return stopKeyword;
    }

    public void setStopKeyword(String stopKeyword) {
        this.stopKeyword = stopKeyword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OptOutSettings)) {
            return false;
        }
        OptOutSettings other = (OptOutSettings) o;
        // autoOptOut is compared with ==, and the strings with Objects.equals. Two null phrases or
        // two null keywords therefore count as equal.
        return autoOptOut == other.autoOptOut
                && Objects.equals(optOutPhrase, other.optOutPhrase)
                && Objects.equals(stopKeyword, other.stopKeyword);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal settings always give equal
        // hashes.
        return Objects.hash(autoOptOut, optOutPhrase, stopKeyword);
    }
}
