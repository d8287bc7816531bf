package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The game's start-up config as its API sends it.
 */
public class InitConfig {
    /**
     * Null when the response omits it. getForceCfgs passes that null through.
     */
    public List<AdRule> forceCfgs;
}
