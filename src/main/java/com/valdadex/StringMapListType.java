/*
 * Gson TypeToken subclass that captures ArrayList<HashMap<String, String>> as a generic type and
 * keeps an AuthManager reference.
 */
package com.valdadex;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

class StringMapListType extends TypeToken<ArrayList<HashMap<String, String>>> {
    final AuthManager owner;

    StringMapListType(AuthManager authManager) {
        owner = authManager;
    }
}
