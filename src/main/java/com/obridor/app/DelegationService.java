/*
 * Uses the browser helper's delegation service unchanged; onCreate only calls the parent.
 */
package com.obridor.app;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
