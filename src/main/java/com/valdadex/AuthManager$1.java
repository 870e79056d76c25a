package com.valdadex;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gson type token that describes a list of string maps, for deserializing into
 * ArrayList<HashMap<String, String>>.
 */
class AuthManager$1 extends TypeToken<ArrayList<HashMap<String, String>>> {
    final AuthManager owner;

    AuthManager$1(AuthManager authManager) {
        owner = authManager;
    }
}
