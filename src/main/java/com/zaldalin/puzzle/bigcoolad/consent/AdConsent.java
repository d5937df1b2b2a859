/*
 * Runs a consent flow for one Activity. It requests a consent-information update, loads and caches
 * a first-run form and a separate options form, and reads the IAB TCF strings from the app's
 * default SharedPreferences file to answer per-ID consent queries. Checks such as prepare and
 * isConsentRejectedAndReadyAgain also schedule the next step on the UI thread as a side effect.
 * Update and load callbacks then flip the state flags and notify AdConsentListener on a fresh
 * thread. Each group of state sits behind its own lock object.
 */
package com.zaldalin.puzzle.bigcoolad.consent;

import a1.a_2;
import a1.b_2;
import a1.c_2;
import a1.d_2;
import a1.e_2;
import a1.f_2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AdConsent {

    private final Object m_initLock = new Object();
    /**
     * Used both to post work to the UI thread and to get the application context for preference
     * reads, so it must be non-null before any method that schedules work.
     */
    Activity m_activity = null;
    private AdConsentListener m_listener = null;

    /**
     * Guards the update, completion and first-form state below and is package-visible because
     * AdConsentFormDismissListener locks it too. Java monitors are reentrant, so code holding it
     * can call the string getters, which lock it again.
     */
    final Object m_consentInfoLock = new Object();
    /**
     * Becomes true on status 1 or 3, on status 2 with b() false after a successful update, or when
     * isReadyForAds holds after the first-run form closes; it is only ever set to true.
     */
    boolean m_isCompleted = false;
    /**
     * m_isInfoUpdated is set by an update callback that sees status 1, 2 or 3, unless that update
     * failed with b() false. m_isInfoUpdating spans from the start of doUpdateConsentInfo to
     * either callback and blocks a second request.
     */
    private boolean m_isInfoUpdated = false;
    private boolean m_isInfoUpdating = false;
    c_2 m_consentInformation = null;

    /**
     * Stops prepare and loadForm from starting a second first-run load; m_consentForm keeps the
     * loaded form until its dismissal clears it.
     */
    private boolean m_isLoadingForm = false;
    b_2 m_consentForm = null;

    /**
     * Guards the options-form load flag, the wait-to-show request with its listener, and the
     * cached options form.
     */
    private final Object m_optionsFormLock = new Object();
    private boolean m_isLoadingOptionsForm = false;
    /**
     * Set by loadOptionsForm(true, ...) so the pending load either shows the form or reports
     * failure to m_waitingOptionsFormListener; a later waiting call replaces that listener.
     */
    private boolean m_isWaitingToShowOptionsForm = false;
    private AdConsentAlertListener m_waitingOptionsFormListener = null;
    private b_2 m_optionsConsentForm = null;

    /**
     * Null means not read yet, while an empty string means the key was read but missing; that
     * empty value is kept until clearConsentString.
     */
    private final Object m_consentStringLock = new Object();
    private String m_consentString = null;
    private String m_vendorConsentString = null;
    private String m_addtlConsentString = null;
    private ArrayList<String> m_addtlConsentIDs = null;

    private final Object m_consentStatusLock = new Object();
    /**
     * Both map the policy ID passed to getConsentStatus to a status of 0, 1 or 2, and only
     * clearConsentString empties them.
     */
    private Map<Integer, Integer> m_vendorStatusCache = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> m_addtlStatusCache = new HashMap<Integer, Integer>();

    private final Object m_debugLock = new Object();
    private a_2.a_3 m_debugConsentBuilder = null;

    public static boolean IsSupportAdmobMediation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isSupportUMPAdConsent() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public AdConsent(Activity context, AdConsentListener listener) {
        synchronized (m_initLock) {
            m_activity = context;
            m_listener = listener;
        }
    }

    // Debug
    public void enableTestAndAddTestDevice(String mobileDeviceID) {
        // Affects only update requests started after this call, because doUpdateConsentInfo reads
        // the builder when it builds its parameters. Repeated calls reuse one builder, and a null
        // or empty device ID is skipped.
        synchronized (m_debugLock) {
            if (m_debugConsentBuilder == null) m_debugConsentBuilder = new a_2.a_3(m_activity);
            m_debugConsentBuilder.c(1);
            if (!TextUtils.isEmpty(mobileDeviceID)) m_debugConsentBuilder.a(mobileDeviceID);
        }
    }

    public boolean IsUMPConsentCompleted() {
        synchronized (m_consentInfoLock) {
            return m_isCompleted;
        }
    }

    /**
     * After an update has landed, status 3 or 1 is ready, and so is status 2 with b() false.
     * Before any update, or with status 0, the result is false unless the flow is already
     * complete.
     */
    public boolean isReadyForAds() {
        synchronized (m_consentInfoLock) {
            if (m_isCompleted) return true;
            if (m_isInfoUpdated && m_consentInformation != null) {
                if (m_consentInformation.a() == 3 || m_consentInformation.a() == 1) {
                    return true;
                } else if (m_consentInformation.a() == 2 && !m_consentInformation.b()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * While no update has landed or the status is still 0, this schedules doUpdateConsentInfo;
     * otherwise it schedules loadForm for status 2 with no cached form. The busy checks here are
     * not atomic with the posted task, so both doUpdateConsentInfo and loadForm re-check under the
     * lock.
     */
    public void prepare() {

        boolean needsUpdate = true;

        synchronized (m_consentInfoLock) {
            if (m_isInfoUpdated && m_consentInformation != null && m_consentInformation.a() != 0) {
                needsUpdate = false;
            }
        }

        if (needsUpdate) {

            synchronized (m_consentInfoLock) {
                if (m_isInfoUpdating) return;
            }

            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AdConsent.this.doUpdateConsentInfo();
                }
            });

        } else {

            synchronized (m_consentInfoLock) {
                if (m_isLoadingForm) return;
            }

            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (m_consentForm == null && m_consentInformation.a() == 2) {
                        AdConsent.this.loadForm();
                    }
                }
            });
        }
    }

    public boolean isConsentUpdateFormCached() {
        synchronized (m_optionsFormLock) {
            if (m_optionsConsentForm != null) return true;
            return false;
        }
    }

    /**
     * Stays false until the flow completes; afterwards only status 3 with b() true gives true.
     */
    public boolean isOptionsRequired() {
        synchronized (m_consentInfoLock) {
            if (!m_isCompleted) return false;
            if (m_consentInformation == null) return false;
            if (m_consentInformation.a() == 1) {
                return false;
            } else if (m_consentInformation.a() == 3 && m_consentInformation.b()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * This is the precondition showConsentAlert checks: status 2, b() true, and a first-run form
     * that has finished loading.
     */
    public boolean isConsentRequiredAndReady() {
        synchronized (m_consentInfoLock) {
            if (m_isInfoUpdated && m_consentInformation != null
                    && m_consentInformation.a() == 2
                    && m_consentInformation.b() && m_consentForm != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when rejected consent already has an options form cached. Otherwise it
     * returns false and either schedules an update or schedules an options-form load without
     * showing it. A later call can then return true once onConsentUpdateFormDidCache has fired.
     */
    public boolean isConsentRejectedAndReadyAgain() {

        boolean needsUpdate = false;

        synchronized (m_consentInfoLock) {
            if (!m_isInfoUpdated && (m_consentInformation == null || !m_consentInformation.b())) {
                needsUpdate = true;
            }
        }

        if (needsUpdate) {

            synchronized (m_consentInfoLock) {
                if (m_isInfoUpdating) return false;
            }

            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AdConsent.this.doUpdateConsentInfo();
                }
            });

        } else {

            boolean needsOptionLoad = false;

            synchronized (m_consentInfoLock) {
                if (m_consentInformation != null &&
                        m_consentInformation.a() == 3 &&
                        m_consentInformation.b() && isConsentRejected()) {
                    needsOptionLoad = true;
                }
            }

            if (needsOptionLoad) {
                synchronized (m_optionsFormLock) {
                    if (m_optionsConsentForm != null) return true;
                    if (m_isLoadingOptionsForm) return false;
                }

                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdConsent.this.loadOptionsForm(false, null);
                    }
                });
            }
        }

        return false;
    }

    /**
     * Only status 3 counts, and it does not wait for an update to finish.
     */
    public boolean isConsentObtained() {

        synchronized (m_consentInfoLock) {
            if (m_consentInformation == null) return false;
            if (m_consentInformation.a() == 3) return true;
        }

        return false;
    }

    /**
     * Vendor status 1 wins, then any non-zero additional status, then the vendor status (0 or 2).
     * ID 6 maps to vendor 667 and additional ID 1423, so vendor 2 with additional 1 gives 1. ID 2
     * has no vendor ID, so vendor status is 0 and the additional result decides.
     */
    public int getConsentStatus(int ID) {

        int vendorStatus = getVendorStatus(ID);
        if (vendorStatus == 1) return vendorStatus;

        int addtlStatus = getAddtlStatus(ID);
        if (addtlStatus != 0) return addtlStatus;

        return vendorStatus;
    }

    public boolean isConsentObtainedAndAccepted() {

        if (!isConsentObtained()) return false;
        return isConsentAccepted();
    }

    public boolean isConsentObtainedAndRejected() {

        if (!isConsentObtained()) return false;
        return isConsentRejected();
    }

    // Private
    private boolean isConsentAccepted() {
        // Requires status 1 for both ID 1 and ID 2; isConsentRejected is the exact negation, so a
        // status of 0 (no data) counts as rejected.
        return (
                (getConsentStatus(1) == 1) &&
                        (getConsentStatus(2) == 1));
    }

    final boolean isConsentRejected() {
        return (
                (getConsentStatus(1) != 1) ||
                        (getConsentStatus(2) != 1));
    }

    public boolean showConsentAlert(AdConsentAlertListener listener) {

        if (!isConsentRequiredAndReady()) return false;

        m_activity.runOnUiThread(new AdConsentAlertTask(this, listener));

        return true;
    }

    public void showOptionsUpdateConsentAlert(final AdConsentAlertListener listener) {

        if (!isOptionsRequired()) {
            this.onCallbackConsentAlertShowFailed(listener);
            return;
        }

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (m_optionsConsentForm != null) {
                    AdConsent.this.showOptionsForm(listener);
                } else {

                    boolean isValidInfo = true;
                    boolean needsUpdate = false;

                    synchronized (m_consentInfoLock) {
                        isValidInfo = m_isInfoUpdated;
                        if (!m_isInfoUpdated && !m_isInfoUpdating) {
                            needsUpdate = true;
                        }
                    }

                    if (!isValidInfo) {
                        if (needsUpdate) {
                            AdConsent.this.doUpdateConsentInfo();
                        }
                        AdConsent.this.onCallbackConsentAlertShowFailed(listener);
                    } else {
                        AdConsent.this.loadOptionsForm(true, listener);
                    }
                }
            }
        });
    }

    /**
     * Called after a form closes without error, so the next query re-reads all three preference
     * strings and re-parses the ID list. The two locks are taken in turn, not nested.
     */
    final void clearConsentString() {

        synchronized (m_consentStringLock) {
            m_consentString = null;
            m_vendorConsentString = null;
            m_addtlConsentString = null;
            m_addtlConsentIDs = null;
        }

        synchronized (m_consentStatusLock) {
            m_vendorStatusCache.clear();
            m_addtlStatusCache.clear();
        }
    }

    /**
     * A cached value is returned at once. Otherwise the IABTCF_TCString key is read only for
     * status 3, and a missing key is cached as an empty string. With another status, or if the
     * read throws, the field is returned without reading.
     */
    public String getConsentString() {

        synchronized (m_consentStringLock) {
            if (m_consentString != null) return m_consentString;
        }

        c_2 consentInfo = null;
        synchronized (m_consentInfoLock) {
            consentInfo = m_consentInformation;
            if (consentInfo == null) return null;
        }

        if (consentInfo.a() == 3) {
            try {
                Context appContext = m_activity.getApplicationContext();
                SharedPreferences preferences = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                synchronized (m_consentStringLock) {
                    m_consentString = preferences.getString("IABTCF_TCString", "");
                }
            } catch (Exception e) {

            }
        }

        return m_consentString;
    }

    /**
     * Same caching rules as getConsentString, for the IABTCF_VendorConsents key that
     * getVendorStatus indexes by character.
     */
    private String getVendorConsentString() {

        synchronized (m_consentStringLock) {
            if (m_vendorConsentString != null) return m_vendorConsentString;
        }

        c_2 consentInfo = null;
        synchronized (m_consentInfoLock) {
            consentInfo = m_consentInformation;
            if (consentInfo == null) return null;
        }

        if (consentInfo.a() == 3) {
            try {
                Context appContext = m_activity.getApplicationContext();
                SharedPreferences preferences = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                synchronized (m_consentStringLock) {
                    m_vendorConsentString = preferences.getString("IABTCF_VendorConsents", "");
                }
            } catch (Exception e) {

            }
        }

        return m_vendorConsentString;
    }

    /**
     * Returns 0 without caching for an unmapped ID or an empty vendor string, so a later call
     * retries. Otherwise the character at vendorID - 1 decides: '0', or a position past the end,
     * gives 2, and any other character gives 1. For ID 1, vendor 755 reads index 754, so a
     * 700-character string yields 2.
     */
    private int getVendorStatus(int ID) {

        try {
            synchronized (m_consentStatusLock) {
                if (!m_vendorStatusCache.isEmpty()) {
                    Integer cacheStatus = m_vendorStatusCache.get(ID);
                    if (cacheStatus != null) return cacheStatus.intValue();
                }
            }

            int vendorID = getVendorID(ID);

            if (vendorID == 0) return 0;

            int status = 0;
            String vendorCString = getVendorConsentString();

            if (!TextUtils.isEmpty(vendorCString)) {
                status = 1;
                int index = vendorID - 1;
                if (index < 0 || index >= vendorCString.length() || vendorCString.charAt(index) == '0') {
                    status = 2;
                }

                synchronized (m_consentStatusLock) {
                    m_vendorStatusCache.put(ID, status);
                }

                return status;
            }
        } catch (Exception e) {

        }

        return 0;
    }

    // Maps a policy ID to its IAB TCF vendor ID, 0 if none.
    private int getVendorID(int ID) {

        switch (ID) {
            case 1:
                return 755;
            case 5:
                return 867;
            case 6:
                return 667;
            case 7:
                return 262;
            default:

                break;
        }

        return 0;
    }

    /**
     * Same caching rules as getConsentString, for the IABTCF_AddtlConsent key.
     */
    private String getAddtlConsentString() {

        synchronized (m_consentStringLock) {
            if (m_addtlConsentString != null) return m_addtlConsentString;
        }

        c_2 consentInfo = null;
        synchronized (m_consentInfoLock) {
            consentInfo = m_consentInformation;
            if (consentInfo == null) return null;
        }

        if (consentInfo.a() == 3) {
            try {
                Context appContext = m_activity.getApplicationContext();
                SharedPreferences preferences = appContext.getSharedPreferences(appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                synchronized (m_consentStringLock) {
                    m_addtlConsentString = preferences.getString("IABTCF_AddtlConsent", "");
                }
            } catch (Exception e) {

            }
        }

        return m_addtlConsentString;
    }

    /**
     * Checks the status cache first, then the parsed ID list, then parses the string. The string
     * is split on '~' and its second part on '.'. Status is 1 if the mapped ID is listed and 2 if
     * not. For "1~89.2878" the list is [89, 2878], so ID 2 (2878) gives 1 and ID 3 (3234) gives 2.
     */
    private int getAddtlStatus(int ID) {

        try {
            synchronized (m_consentStatusLock) {
                if (!m_addtlStatusCache.isEmpty()) {
                    Integer cacheStatus = m_addtlStatusCache.get(ID);
                    if (cacheStatus != null) return cacheStatus.intValue();
                }
            }

            int addtlID = getAddtlID(ID);

            if (addtlID == 0) return 0;

            int status = 0;
            synchronized (m_consentStringLock) {
                if (m_addtlConsentIDs != null) {
                    if (m_addtlConsentIDs.contains(Integer.toString(addtlID))) {
                        status = 1;
                    } else {
                        status = 2;
                    }
                }
            }

            if (status != 0) {
                synchronized (m_consentStatusLock) {
                    m_addtlStatusCache.put(ID, status);
                }
                return status;
            }

            String addtlCString = getAddtlConsentString();

            if (!TextUtils.isEmpty(addtlCString)) {
                String[] split = addtlCString.split("~");

                // A string with no '~' caches status 0 for this ID, so it is not parsed again for
                // it until clearConsentString.
                if (split == null || split.length <= 1) {
                    synchronized (m_consentStatusLock) {
                        m_addtlStatusCache.put(ID, status);
                    }
                    return status;
                }

                String targetString = split[1];

                status = 2;

                synchronized (m_consentStringLock) {
                    // The list is kept so other IDs are answered by the check above without
                    // reading preferences.
                    m_addtlConsentIDs = new ArrayList<String>(Arrays.asList(targetString.split("\\.")));
                    if (m_addtlConsentIDs.contains(Integer.toString(addtlID))) {
                        status = 1;
                    }
                }

                synchronized (m_consentStatusLock) {
                    m_addtlStatusCache.put(ID, status);
                }

                return status;
            }

        } catch (Exception e) {

        }

        return 0;
    }

    // Maps a policy ID to its additional consent provider ID, 0 if none.
    private int getAddtlID(int ID) {

        switch (ID) {
            case 2:
                return 2878;
            case 3:
                return 3234;
            case 4:
                return 89;
            case 6:
                return 1423;
            default:

                break;
        }

        return 0;
    }

    // Form

    final void loadForm() {

        // Nothing happens before an update lands, while a load is pending, or when b() is false.
        // The old form is cleared first, so isConsentRequiredAndReady stays false until success
        // stores the new one. A failure only clears the flag, leaving prepare to retry.
        synchronized (m_consentInfoLock) {
            if (!m_isInfoUpdated) return;
            if (m_consentInformation == null) return;
            if (m_isLoadingForm) return;
            if (!m_consentInformation.b()) return;

            m_isLoadingForm = true;
            m_consentForm = null;
        }

        f_2.c(m_activity, new f_2.b_2() {
            @Override
            public void onConsentFormLoadSuccess(@NonNull b_2 consentForm) {

                synchronized (m_consentInfoLock) {
                    m_isLoadingForm = false;

                    m_consentForm = consentForm;
                }

                AdConsent.this.onCallbackConsentFormDidCache();
            }

        }, // Consent form loaded failure.
                new f_2.a_2() {
                    @Override
                    public void onConsentFormLoadFailure(@NonNull e_2 formError) {

                        synchronized (m_consentInfoLock) {
                            m_isLoadingForm = false;
                        }
                    }
                }
        );
    }

    private void showOptionsForm(AdConsentAlertListener listener) {

        synchronized (m_optionsFormLock) {
            m_isWaitingToShowOptionsForm = false;
        }

        if (m_optionsConsentForm != null) {

            m_optionsConsentForm.a(m_activity, new b_2.a_2() {
                @Override
                public void onConsentFormDismissed(@Nullable e_2 formError) {

                    // A clean dismissal may have changed consent, so cached strings and statuses
                    // are cleared before the listener hears of it.
                    if (formError == null) {
                        AdConsent.this.clearConsentString();
                        AdConsent.this.onCallbackConsentAlertDidDismiss(listener);
                    } else {
                        AdConsent.this.onCallbackConsentAlertShowFailed(listener);
                    }

                    // After every dismissal the used form is dropped and a new one preloaded
                    // without showing, so isConsentUpdateFormCached turns true again once that
                    // load succeeds.
                    synchronized (m_optionsFormLock) {
                        m_optionsConsentForm = null;
                    }

                    AdConsent.this.loadOptionsForm(false, null);

                    AdConsent.this.logAllConsentStatus();
                }
            });
        }
    }

    final void loadOptionsForm(boolean waitToShow, AdConsentAlertListener listener) {

        // A waiting caller gets a failure callback when no update has landed or b() is false.
        // m_consentInformation cannot be null past this check, because m_isInfoUpdated is only set
        // after it exists.
        if (!m_isInfoUpdated) {

            if (waitToShow) {
                this.onCallbackConsentAlertShowFailed(listener);
            }

            return;
        }
        if (!m_consentInformation.b()) {

            if (waitToShow) {
                this.onCallbackConsentAlertShowFailed(listener);
            }

            return;
        }

        synchronized (m_optionsFormLock) {

            // The wait request is recorded even when a load is already pending, so that load's
            // callback shows the form to the newest listener; only the first caller starts a load.
            if (waitToShow) {
                m_isWaitingToShowOptionsForm = true;
                m_waitingOptionsFormListener = listener;
            }

            if (m_isLoadingOptionsForm) return;

            m_isLoadingOptionsForm = true;
        }

        // Loads a consent form.
        f_2.c(m_activity, new f_2.b_2() {
            @Override
            public void onConsentFormLoadSuccess(@NonNull b_2 consentForm) {

                synchronized (m_optionsFormLock) {
                    m_isLoadingOptionsForm = false;

                    m_optionsConsentForm = consentForm;
                }

                if (m_isWaitingToShowOptionsForm) {
                    AdConsent.this.showOptionsForm(m_waitingOptionsFormListener);
                } else {
                    AdConsent.this.onCallbackConsentUpdateFormDidCache();
                }
            }

        }, // Consent form loaded failure.
                new f_2.a_2() {
                    @Override
                    public void onConsentFormLoadFailure(@NonNull e_2 formError) {

                        synchronized (m_optionsFormLock) {
                            m_isLoadingOptionsForm = false;
                        }

                        if (m_isWaitingToShowOptionsForm) {
                            AdConsent.this.onCallbackConsentAlertShowFailed(m_waitingOptionsFormListener);
                        }

                        m_isWaitingToShowOptionsForm = false;
                    }
                }
        );
    }

    /**
     * Each callback helper starts a new thread, so listener code runs off the UI thread and
     * outside any lock the caller holds; a null listener makes the thread do nothing.
     */
    final void onCallbackConsentAlertDidDismiss(final AdConsentAlertListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (listener != null) listener.onConsentAlertDidDismiss();
            }
        }).start();
    }

    final void onCallbackConsentAlertShowFailed(final AdConsentAlertListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (listener != null) listener.onConsentAlertShowFailed();
            }
        }).start();
    }

    private void onCallbackConsentFormDidCache() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (AdConsent.this.m_listener != null) AdConsent.this.m_listener.onConsentFormDidCache();
            }
        }).start();
    }

    private void onCallbackConsentUpdateFormDidCache() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (AdConsent.this.m_listener != null)
                    AdConsent.this.m_listener.onConsentUpdateFormDidCache();
            }
        }).start();
    }

    final void onCallbackConsentCompleted() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (AdConsent.this.m_listener != null) AdConsent.this.m_listener.onConsentCompleted();
            }
        }).start();
    }

    final void logAllConsentStatus() {
    }

    private void doUpdateConsentInfo() {

        // Testing and setting the in-flight flag under one lock means only one of two concurrent
        // calls issues a request. Both callbacks clear the flag before updateConsentInfoCompleted,
        // and the information object is created once and reused.
        synchronized (m_consentInfoLock) {

            if (m_isInfoUpdating) return;

            m_isInfoUpdating = true;
        }

        d_2 params = null;
        synchronized (m_debugLock) {
            if (m_debugConsentBuilder != null) {
                params = new d_2
                        .a_2()
                        .c(false) // if you have line like this, make sure set false.
                        .b(m_debugConsentBuilder.b())
                        .a();
            } else {
                params = new d_2
                        .a_2()
                        .c(false) // if you have line like this, make sure set false.
                        .a();
            }
        }

        synchronized (m_consentInfoLock) {
            if (m_consentInformation == null) m_consentInformation = f_2.a(m_activity);
        }

        m_consentInformation.c(m_activity, params,
                new c_2.b_2() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {

                        synchronized (m_consentInfoLock) {
                            m_isInfoUpdating = false;
                        }

                        AdConsent.this.updateConsentInfoCompleted(false);
                    }
                },
                new c_2.a_2() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull e_2 formError) {

                        synchronized (m_consentInfoLock) {
                            m_isInfoUpdating = false;
                        }

                        AdConsent.this.updateConsentInfoCompleted(true);
                    }
                });

        // Read right after the request is issued, before its callbacks run. A 1 or 3 here already
        // completes the flow, and the update callback may then send onConsentCompleted again.
        if (m_consentInformation.a() == 1 ||
                m_consentInformation.a() == 3) {

            synchronized (m_consentInfoLock) {
                m_isCompleted = true;
            }
            this.onCallbackConsentCompleted();
        }
    }

    private void updateConsentInfoCompleted(boolean failed) {

        // A failed update counts as updated only when b() is true. For status 2, b() true
        // schedules a first-run form load, and b() false completes only on success. Status 1 or 3
        // completes even after failure, and status 3 with b() true and rejected consent preloads
        // the options form. Status 0 changes nothing, so prepare keeps requesting updates.
        if (m_consentInformation.a() == 2) {

            synchronized (m_consentInfoLock) {
                if (!failed || m_consentInformation.b()) {
                    m_isInfoUpdated = true;
                }
            }

            if (m_consentInformation.b()) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AdConsent.this.loadForm();
                    }
                });
            } else if (!failed) {

                synchronized (m_consentInfoLock) {
                    m_isCompleted = true;
                }
                this.onCallbackConsentCompleted();
            }
        } else if (m_consentInformation.a() == 1 ||
                m_consentInformation.a() == 3) {

            synchronized (m_consentInfoLock) {
                if (!failed || m_consentInformation.b()) {
                    m_isInfoUpdated = true;
                }

                m_isCompleted = true;
            }

            this.onCallbackConsentCompleted();

            if (m_consentInformation.a() == 3 &&
                    m_consentInformation.b() && isConsentRejected()) loadOptionsForm(false, null);
        }

    }
}
