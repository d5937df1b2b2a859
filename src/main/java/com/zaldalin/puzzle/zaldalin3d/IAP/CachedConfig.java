/*
 * Holds the public key, the listener and the localization source together in final fields, so all
 * three staticInit arguments can be read at once when the manager is set up later.
 */
package com.zaldalin.puzzle.zaldalin3d.IAP;

import com.zaldalin.puzzle.zaldalin3d.Localization.BCLocalizedString;

/**
 * The arguments of staticInit, kept until the manager is initialized.
 */
public class CachedConfig {
    public final String publicKey;
    public final BCIAPListener listener;
    public final BCLocalizedString localizedString;

    public CachedConfig(String publicKey, BCIAPListener listener, BCLocalizedString localizedString) {
        this.publicKey = publicKey;
        this.listener = listener;
        this.localizedString = localizedString;
    }
}
