/*
 * Reads a flat JSON object of string pairs from a bundled asset into a static map and serves
 * single values from it by short keys. loadConfig must run first: it decodes the asset by XOR with
 * a repeating key, parses it, and on any exception sets the shared hasError flag instead of
 * throwing. Getters return "" for absent keys, and several also set hasError, so callers can check
 * one flag after reading what they need.
 */
package com.lanriren.engine;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Raw map of key to String value; null until loadConfig runs, which replaces it with a fresh
     * map each time.
     */
    public static HashMap values;

    private static int useCount = 0;

    /**
     * Set by markError, by a failed loadConfig and by getters that find their key missing; nothing
     * shown resets it to false.
     */
    public static boolean hasError = false;

    /**
     * Any exception, whether a missing key, a wrong type or a null json, yields the default: an
     * empty array here, 0 for optDouble and optInt, false for optBoolean.
     */
    public static JSONArray optJsonArray(JSONObject json, String key){
        JSONArray result = new JSONArray();
        try {
            result = json.getJSONArray(key);
        } catch (Exception ex) {
        }
        return result;
    };

    public static double optDouble(JSONObject json, String key){
        double result = 0;
        try {
            result = json.getDouble(key);
        } catch (Exception ex) {
        }
        return result;
    };

    public static boolean optBoolean(JSONObject json, String key){
        boolean result = false;
        try {
            result = json.getBoolean(key);
        } catch (Exception ex) {
        }
        return result;
    };

    public static int optInt(JSONObject json, String key){
        int result = 0;
        try {
            result = json.getInt(key);
        } catch (Exception ex) {
        }
        return result;
    };

    public static String getMc2Key() {
        return "mc2";
    }

    public static String getCPI2Key() {
        return "CPI2";
    }

    /**
     * An empty result, meaning the key is missing or stored as "", flags hasError.
     */
    public static String getFP(){
				String result = getValue("FP");
				if(result.equals(""))hasError=true;
				useCount++;
				return result;
		};

    public static String getFR(){
        String result = getValue("FR");
        if(result.equals(""))hasError=true;
        useCount++;
        return result;
    };

    /**
     * Joins three strings from GameContext and SoundEngine with no separator between them.
     */
    public static String buildUrl(){
        return GameContext.getInstance().getGetMethod() + SoundEngine.getInstance().getPackageKey() + GameContext.getInstance().getNameKey();
    }

    public static void markError(){
				hasError=true;
		}


    public static String getUG() {
        String s = getValue("UG");
        if (s.equals("")) hasError = true;
        return s;
    }

    /**
     * Unlike getUG, a missing value returns "" without touching hasError; getVA, getVR and getAB
     * behave the same.
     */
    public static String getUR() {
        return getValue("UR");
    }

    public static String getUI() {
        String s = getValue("UI");
        if (s.equals("")) hasError = true;
        useCount += 2;
        return s;
    }

    public static String getVA() {
        String s = getValue("VA");
        useCount += 2;
        return s;
    }

    public static String getVP() {
        String s = getValue("VP");
        if (s.equals("")) hasError = true;
        useCount += 3;
        return s;
    }

    public static String getVR() {
        String s = getValue("VR");
        useCount += 2;
        return s;
    }

		public static String getData2FileName() {
				return "data2.dat";
		}

		public static String getEnableAdsKey() {
				return "EnableADS";
		}

		public static String getNotShowKey() {
				return "NotShow";
		}

		public static String getVideoPath() {
				return "/video/";
		}

		public static String getMp4Extension() {
				return "mp4";
		}

		public static String getErrorKey() {
				return "Error";
		}

		public static String getCustomParamIntKey() {
				return "CustomParamInt";
		}

		public static String getData1FileName() {
				return "data1.bin";
		}

    /**
     * Starts from an empty map, so after a failure partway through it holds only the pairs parsed
     * before the error.
     */
    static void loadConfig() {
				values = new HashMap();
            try {
                String filename = getData2FileName();
                android.content.res.AssetManager asm = MainActivity.getInstance().getAssetManager();
                InputStream is = asm.open(filename);
			    byte[] buf = new byte[is.available()];
			    is.read(buf);
			    String read = new String(buf);
                // The asset is XOR-encoded with the last segment of the package name
                String key = GameContext.getInstance().getActivity().getPackageName();
                // Keeps only the text after the last dot, so "com.example.demo" gives the key
                // "demo"; with no dot, lastIndexOf is -1 and the whole name is used.
                key = key.substring(key.lastIndexOf(".")+1);
                String result = "";
                int keyIndex = 0;
                // Each char is XORed with the key char at the same position modulo the key length;
                // with a four-char key, the fifth char uses key char 0 again. An empty key makes
                // charAt throw, which ends in markError.
                for (int i = 0; i < read.length(); i++) {
                    char nextKey = key.charAt(keyIndex);
                    char nextChar = (char)(read.charAt(i) ^ nextKey);
                    result += nextChar;
                    keyIndex++;
                    if (keyIndex >= key.length()) keyIndex = 0;
                }
             
        // The decoded text must be one flat object whose values nextString accepts; a nested
        // object, array, boolean or null throws and ends in markError.
        JsonReader reader = new JsonReader(new StringReader(result));
        reader.beginObject();
        String name = null;
        String value = null;
        while (reader.hasNext()) {
            name = reader.nextName();
            value = reader.nextString();
					  values.put(name, value);
        }
        reader.endObject();
        } catch (Exception ex) {
            markError();
        }
    }

    public static String getAAPI() {
        String value = getValue("AAPI");
        if (value.equals("")) {
						hasError = true;
				}
				return value;
    }

    public static String getAR() {
        String value = getValue("AR");
        if (value.equals("")) {
						hasError = true;
				}
				return value;
    }

	  public static String getAB() {
        String value = getValue("AB");
				return value;
    }

    /**
     * Needs loadConfig to have run, since values is null before that.
     */
    private static String getValue(String key){
				if(values.containsKey(key))return (String)values.get(key);
				return "";
		};

}
