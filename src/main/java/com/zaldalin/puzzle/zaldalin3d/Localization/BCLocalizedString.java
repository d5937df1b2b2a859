package com.zaldalin.puzzle.zaldalin3d.Localization;

/**
 * The game's localization source, handed to BCIAPManager.staticInit.
 */
public interface BCLocalizedString {
    /**
     * Must give text for every key the IAP manager asks for, such as IAP.Purchasing.
     */
    String getString(String key);
}
