/*
 * Keeps a cached view of a TrueLicense license for the server. The constructor wires key store,
 * cipher and license settings into a LicenseManager and runs one refresh. A refresh verifies the
 * stored license, and on the first failed refresh only it tries installing "oeconfig.lic" from the
 * working directory. Each result is copied into licensed, holderName, extra and expiryDate, which
 * the getters read. Once started as a thread, run repeats the refresh until interrupted, so
 * describeLicense returns null again after the license stops verifying.
 */
package com.evvovan.oesocketserver;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.IllegalPasswordException;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.prefs.Preferences;

public final class LicenseChecker extends Thread {
    // key store settings handed to the license manager
    private abstract static class KeyStoreParams implements KeyStoreParam {
    }

    // cipher password handed to the license manager
    private abstract static class PasswordProvider implements CipherParam {
    }

    // license settings handed to the license manager
    private abstract static class LicenseParams implements LicenseParam {
    }

    KeyStoreParams keyStoreParams;
    PasswordProvider passwordProvider;
    LicenseParams licenseParams;

    LicenseManager manager;
    LicenseContent content = null;

    /**
     * Pause between background refreshes; at 5000 ms a license that stops verifying is noticed
     * within about five seconds.
     */
    long checkIntervalMs = 5000;

    private String holderName = null;
    private java.util.Date expiryDate = null;
    private java.lang.String extra = null;

    private boolean licensed = false;

    public LicenseChecker() throws FileNotFoundException {
        this.keyStoreParams = new KeyStoreParams() {
            public final InputStream getStream() throws IOException {
                Class<?> cl = getClass();
                // getClass() here is the anonymous class, so the relative name resolves inside
                // this package's resource folder; a missing resource makes verification fail
                // rather than returning null.
                InputStream is = cl.getResourceAsStream("publicKeystore");
                if (is == null)
                    throw new FileNotFoundException("publicKeystore");
                return is;
            }

            public final String getAlias() {
                return "protectJava";
            }

            public final String getStorePwd() {
                return "KEYSTORE_PASSWORD_PLACEHOLDER";
            }

            public final String getKeyPwd() {
                return null;
            }
        };

        this.passwordProvider = new PasswordProvider() {
            public final String getKeyPwd() {
                return "CIPHER_PASSWORD_PLACEHOLDER";
            }
        };

        this.licenseParams = new LicenseParams() {
            public final String getSubject() {
                return "OEngineServer";
            }

            public final Preferences getPreferences() {
                // Preferences node under Main's package, which the manager uses as its store for
                // the installed license.
                return Preferences.userNodeForPackage(Main.class);
            }

            public final KeyStoreParams getKeyStoreParam() {
                return keyStoreParams;
            }

            public final PasswordProvider getCipherParam() {
                return passwordProvider;
            }
        };

        // The manager refuses these passwords; it then stays null and every check below finds no license.
        try {
            manager = new LicenseManager(licenseParams);
        } catch(IllegalPasswordException e) { manager = null; }

        refreshLicense();
    }

    /**
     * Limits the file fallback to the first refresh that finds no verified license.
     */
    private boolean firstCheck = true;
    private LicenseContent loadLicenseFile() {
        File f = new File("oeconfig.lic");
        try {
            // install verifies and stores the file's license; any exception, including a missing
            // file or a null manager, yields null.
            return manager.install(f);
        } catch(Exception e){
            return null;
        }
    }

    final boolean hasLicenseFile()
    {
        // A successful check also installs the file's license into the store as a side effect.
        LicenseContent lc = loadLicenseFile();
        if(lc != null) return true;
        return false;
    }

    private void refreshLicense() {
        try {
            content = manager.verify();
        } catch(Exception e) { content = null; }
        // Later refreshes never retry the file, so a license that stops verifying leaves licensed
        // false.
        if(content == null && firstCheck)
        {
            content = loadLicenseFile();
            firstCheck = false;
        }
        if (content == null) {
            licensed = false;
            this.holderName = null;
            this.extra = null;
            this.expiryDate = null;
        } else {
            licensed = true;
            // Holder is kept only as its string form; extra is cast and so must be a String or
            // null.
            this.holderName = content.getHolder().toString();
            this.extra = (String)content.getExtra();
            this.expiryDate = content.getNotAfter();
        }
    }

    /**
     * Example: holder "X" with an expiry date gives "Licensed for use to X valid until " plus the
     * date; null means unlicensed to callers.
     */
    public final String describeLicense() {
        if(!licensed) return null;

        String out = "Licensed for use to " + this.getHolderName();
        if(this.getExpiryDate() != null)
            out += " valid until " + this.getExpiryDate();

        return out;
    }

    private String getHolderName() {
        if(!licensed) return null;
        return this.holderName;
    }

    private java.util.Date getExpiryDate() {
        if(!licensed) return null;
        return this.expiryDate;
    }

    public final java.lang.String getExtra() {
        // Unlicensed yields "XXX", licensed without extra data yields "", so callers never receive
        // null.
        if(!licensed) return "XXX";
        if(extra == null) return "";
        return extra;
    }

    /**
     * Stops when interrupted, whether the flag is already set or sleep is interrupted;
     * Main.shutdown supplies that interrupt.
     */
    public final void run() {
        while(true) {
            if(isInterrupted()) break;
            refreshLicense();
            try {
                sleep(this.checkIntervalMs);
            } catch(InterruptedException exc) { break; }
        }
    }
}
