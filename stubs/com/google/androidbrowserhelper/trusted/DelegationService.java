// Stand-in for androidbrowserhelper's trusted.DelegationService (no registry here serves it):
// androidx.browser's TrustedWebActivityService does the work; this keeps the verified browser's Token.
package com.google.androidbrowserhelper.trusted;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityService;

/**
 * Persists the verified provider's Token as a Base64 string in private shared preferences, and a
 * null Token stores null, so load returns null.
 */
public class DelegationService extends TrustedWebActivityService {
    @Override
    public TokenStore getTokenStore() {
        return tokenStore(this);
    }

    static TokenStore tokenStore(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("twa_verified_provider", Context.MODE_PRIVATE);
        return new TokenStore() {
            @Override
            public void store(Token token) {
                prefs.edit().putString("token",
                    token == null ? null : Base64.encodeToString(token.serialize(), Base64.NO_WRAP)).apply();
            }

            @Override
            public Token load() {
                String token = prefs.getString("token", null);
                return token == null ? null : Token.deserialize(Base64.decode(token, Base64.NO_WRAP));
            }
        };
    }
}
