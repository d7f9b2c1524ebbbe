/*
 * Holds one ResourceManager that connects the game engine to the Android activity. It resolves the
 * app-private cache root and manages files there: a version stamp, asset copies, downloaded icons
 * and recursive deletes. It also reads package metadata and relays events in both directions.
 * Events for the game are wrapped in Runnables and queued on the game view's thread through
 * postToGameThread(), mostly as GameUtils.cc calls with a numeric code and a string. Commands from
 * the game arrive in handleCommand(), which mostly schedules activity or SoundEngine work with
 * runOnUiThread(). Most paths reach the activity through GameContext, so GameContext.setActivity()
 * must have run first.
 */
package com.lanriren.engine;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceManager
{
    public static ResourceManager instance;
    /**
     * Set once by exitProcess() so that a second call returns before killing again.
     */
    private boolean exiting;

    public ResourceManager()
    {
        this.exiting = false;
    }

    /**
     * Overwrites the stamp file (append is false) with the version code written as decimal text,
     * for example "42". updateCacheIfNeeded() reads it back with Scanner.nextInt(). Write errors
     * are swallowed.
     */
    private void saveVersionCode()
    {
        int versionCode = this.getVersionCode();
        String filePath = this.getCacheDir() + this.getConfigFileName();
        File file = new File(filePath);
        FileOutputStream outputStream;
        try
        {
            outputStream = new FileOutputStream(file, false);
            outputStream.write(String.valueOf(versionCode).getBytes());
            outputStream.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Deletes the list file and the sound folder, both named by RemoteConfig under the cache root.
     * Called only from updateCacheIfNeeded(), right after the new stamp is saved.
     */
    private void clearCachedFiles()
    {
        String listFilePath = this.getCacheDir() + RemoteConfig.getData1FileName();
        File listFile = new File(listFilePath);
        if (listFile.exists()) { listFile.delete(); }
        
        String soundDirPath = this.getCacheDir() + RemoteConfig.getMc2Key();
        File soundDir = new File(soundDirPath);
        if (soundDir.exists()) { this.deleteRecursively(soundDir); }
    }

    public static ResourceManager getInstance()
    {
        if (instance == null) { instance = new ResourceManager(); }
        return instance;
    }

    public int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The path is relative to the cache root. mkdirs() also creates any missing parent folders,
     * and its result is not checked.
     */
    public void createDirectory(String relativePath)
    {
        String fullPath = this.getCacheDir() + relativePath;
        try
        {
            File dir = new File(fullPath);
            if (dir.exists()) { return; }
            dir.mkdirs();
        }
        catch (Exception e)
        {
        }
    }

    public String getCountry()
    {
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns null if the lookup fails, after printing the stack trace.
     */
    public PackageInfo getPackageInfo()
    {
        PackageInfo packageInfo = null;

        try
        {
            PackageManager pm = GameContext.getInstance().getActivity().getPackageManager();
            String packageName = GameContext.getInstance().getActivity().getAppPackageName();
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * Lists the asset folder named by GameContext's sound key and returns one entry per file,
     * keeping indices aligned with the listing. A name ending in getFileSuffix() yields the number
     * between its first "_" and the last four characters. A name that does not end in the suffix
     * yields -1. Any exception, such as a name shorter than four characters or a non-numeric part,
     * makes the whole result null.
     */
    public int[] listAssetVersions()
    {
        AssetManager assetManager = GameContext.getInstance().getActivity().getAssetManager();

        try
        {
            String[] files = assetManager.list(GameContext.getInstance().getSoundKey());
            int[] result = new int[files.length];

            for (int i = 0; i < files.length; ++i)
            {
                String tmp = files[i];
                // Comparing only the last four characters assumes the suffix is a dot plus a
                // three-letter extension.
                String ext = tmp.substring(tmp.length() - 4);

                if (ext.equals(this.getFileSuffix()))
                {
                    // For example, if the suffix is ".wav", then "bgm_12.wav" splits into "bgm"
                    // and "12.wav", and cutting four characters leaves 12. A name such as
                    // "a_b_3.wav" gives parts[1] = "b", which is too short, so the substring
                    // throws and the method returns null.
                    String[] parts = tmp.split("_");
                    String noExt = parts[1].substring(0, parts[1].length() - 4);
                    result[i] = Integer.parseInt(noExt);
                }
                else
                {
                    result[i] = -1;
                }
            }

            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Queued on the game thread. The catch handles only links that no activity can open.
     */
    public void openUrl(final String urlStr)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                    GameContext.getInstance().getActivity().startActivity(intent);
                }
                catch (Exception e)
                {
                    int idx = urlStr.indexOf("market://");

                    if (idx != -1)
                    {
                        String pkgPart = urlStr.substring(17);
                        String marketUrl = GameContext.getInstance().getStoreUrlPrefix() + pkgPart;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        Intent chooser = Intent.createChooser(intent, GameContext.getInstance().getActivity().getOpenUrlTip());
                        GameContext.getInstance().getActivity().startActivity(chooser);
                    }
                }
            }
        };
        this.postToGameThread(task);
    }

    /**
     * Sounds are paused at once on the calling thread, before code 3 is queued for the game
     * thread.
     */
    public void notifyRestart(String appName)
    {
        SoundEngine.getInstance().pauseAll();
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(3, "");
            }
        };
        this.postToGameThread(task);
    }

    public String getFileSuffix()
    {
        return this.getExtensionSeparator() + SoundEngine.getInstance().getWavExtension();
    }

    /**
     * The long version code is narrowed to int, so only its low 32 bits are kept.
     */
    public int getVersionCode()
    {
        PackageInfo packageInfo = this.getPackageInfo();
        long versionCode = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(packageInfo);
        return (int)versionCode;
    }

    /**
     * Compares the activity's check of the overlay permission, made with the current tag, against
     * PERMISSION_GRANTED.
     */
    public boolean hasOverlayPermission()
    {
        String appTag = GameContext.getInstance().getTag();
        int permission = GameContext.getInstance().getActivity().hasPackagePermission(Manifest.permission.SYSTEM_ALERT_WINDOW, appTag);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public void exitProcess()
    {
        if (this.exiting) { return; }
        // The flag is set before the kill, so a re-entrant call during shutdown returns at the
        // check above.
        this.exiting = true;
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Like each dispatchCode method, this only queues GameUtils.cc with its fixed code and an
     * empty string on the game thread. It returns before the call runs.
     */
    public void dispatchCode12()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(12, "");
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode13()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(13, "");
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode10()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(10, "");
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode7()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(7, "");
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode6()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(6, "");
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode18()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(18, "");
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode1()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(1, "");
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode5()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(5, "");
            }
        };
        this.postToGameThread(task);
    }

    /**
     * Both values are read on the calling thread. They are then queued in order: the country under
     * code 16, then the version code under code 17.
     */
    public void sendDeviceInfo()
    {
        final String country = this.getCountry();
        Runnable t1 = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(16, country);
            }
        };
        this.postToGameThread(t1);
        final String versionCodeStr = Integer.toString(this.getVersionCode());
        Runnable t2 = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(17, versionCodeStr);
            }
        };
        this.postToGameThread(t2);
    }

    public void dispatchCode14()
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(14, "");
            }
        };
        this.postToGameThread(task);
    }

    /**
     * Goes through MainActivity.getInstance() rather than GameContext's stored activity, so that
     * instance's game view must exist.
     */
    public void postToGameThread(Runnable runnable)
    {
        MainActivity.getInstance().getGameView().queueEvent(runnable);
    }

    /**
     * Sends the country and the store name as form fields. No callback is given, so the reply is
     * discarded.
     */
    public void sendRequestWithInfo(String urlString)
    {
        Map<String, String> params = new HashMap<>();
        String country = this.getCountry();
        params.put(GameContext.getInstance().getCountryKey(), country);
        params.put(this.getPlatformKey(), GameContext.getInstance().getStoreName());
        this.sendRequest(urlString, params);
    }

    /**
     * If the reflective getter fails, the package name passed in is "".
     */
    public boolean hasPermission(String permission)
    {
        // The package name is obtained through the activity getter resolved by reflection
        return GameContext.getInstance().getActivity().getPackageManager().checkPermission(permission, GameContext.getInstance().invokeActivityGetter()) == PackageManager.PERMISSION_GRANTED;
    }

    public void notifyResume(String appName)
    {
        SoundEngine.getInstance().resumeAll();
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(4, "");
            }
        };
        this.postToGameThread(task);
    }

    /**
     * Works depth-first and deletes children before their parent, because File.delete() does not
     * remove a directory that still has entries.
     */
    public void deleteRecursively(File file)
    {
        if (!file.exists()) { return; }

        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            for (File child : children)
            {
                this.deleteRecursively(child);
            }
        }

        file.delete();
    }

    /**
     * Copies an asset into the cache only when no file with that name exists yet. A missing asset
     * leaves no file behind, so later calls try again.
     */
    public void copyAssetToCache(String assetName)
    {
        // assetName serves both as the asset path and as the path relative to the cache root. Its
        // parent folders must already exist under the cache root.
        String fullPath = this.getCacheDir() + assetName;
        File file = new File(fullPath);

        if (file.exists()) { return; }

        try
        {
            // The file is created before the asset is opened; a missing asset deletes it below.
            file.createNewFile();
            InputStream inputStream = GameContext.getInstance().getActivity().getAssetManager().open(assetName);
            OutputStream outputStream = new FileOutputStream(file, false);
            this.copyStream(inputStream, outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        }
        catch (Exception e)
        {
            file.delete();
        }
    }

    /**
     * The path is filesDir + "/gamestudio/Doc/" + the activity's folder name + "/". Because it
     * always ends in "/", callers append relative names directly. Missing folders are created on
     * each call, and the path is returned even if creation fails.
     */
    public String getCacheDir()
    {
        String dirPath = GameContext.getInstance().getActivity().getFilesDir() + "/gamestudio/Doc/" + GameContext.getInstance().getActivity().getDocFolderName() + "/";

        try
        {
            File dir = new File(dirPath);
            if (dir.exists()) { return dirPath; }
            dir.mkdirs();
        }
        catch (Exception e)
        {
        }

        return dirPath;
    }

    public void dispatchCode20(int code)
    {
        // Converts the int to decimal text, for example 5 becomes "5", and forwards it to the
        // String overload.
        this.dispatchCode20(Integer.toString(code));
    }

    public void dispatchCode20(final String codeStr)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(20, codeStr);
            }
        };
        this.postToGameThread(task);
    }

    /**
     * There are three cases. If the stamp file is missing, the version is saved and the cache
     * cleared. If it holds a smaller code, for example saved 41 and current 42, the same happens.
     * If it holds an equal or larger code, nothing changes. If the file cannot be parsed, the
     * exception leaves needsSave false, so the cache is kept.
     */
    public void updateCacheIfNeeded()
    {
        String configFileName = this.getConfigFileName();
        String cacheDir = this.getCacheDir();

        boolean needsSave = false;

        String filePath = cacheDir + configFileName;
        File file = new File(filePath);
        boolean fileExists = file.exists();

        if (fileExists)
        {
            try (FileInputStream inputStream = new FileInputStream(file))
            {
                Scanner scanner = new Scanner(inputStream);
                int savedCode = scanner.nextInt();

                int currentCode = this.getVersionCode();
                needsSave = (currentCode > savedCode);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            needsSave = true;
        }

        if (needsSave)
        {
            this.saveVersionCode();
            this.clearCachedFiles();
        }
    }

    /**
     * Takes the first source that applies. A bundled asset "icons/icon_7.sp" wins. Otherwise an
     * existing cached "icons/icon_7.splocal" is used. Otherwise the file is fetched from
     * getGameDataUrl() + "icons/icon_7.sp" and saved under the .splocal name, with no callback.
     */
    private void downloadIcon(int gameId)
    {
        String resourceName = "icons/icon_" + gameId + ".sp";

        if (GameUtils.isAssetFileExist(resourceName)) { return; }

        String targetName = "icons/icon_" + gameId + ".splocal";
        String cacheDir = this.getCacheDir();
        String fullPath = cacheDir + targetName;
        File file = new File(fullPath);

        if (file.exists()) { return; }

        GameContext gc = GameContext.getInstance();
        String serverUrl = gc.getGameDataUrl();
        String urlString = serverUrl + resourceName;
        MainActivity activity = MainActivity.getInstance();

        gc.downloadRequest(urlString, targetName, activity, null);
    }

    public void dispatchCode2(final String urlStr)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(2, urlStr);
            }
        };
        this.postToGameThread(task);
    }

    /**
     * Copies in 64 KiB chunks until end of stream. Read or write errors end the copy silently. The
     * caller closes both streams.
     */
    private void copyStream(InputStream in, OutputStream out)
    {
        try
        {
            byte[] buffer = new byte[65536];

            while (true)
            {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) { break; }
                out.write(buffer, 0, bytesRead);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Dispatches on cmd, and most branches only schedule work with runOnUiThread() and return at
     * once. Return values: 5 gives RemoteConfig.hasError, 10 gives hasInterstitial(), 23 gives
     * isAnalyticsSent(), 24 gives hasPermission(value), and 12, 16, 18 and 19 give false. Every
     * other code, including unknown ones, reaches the final return true.
     */
    public boolean handleCommand(int cmd, final String value)
    {
        if (cmd == 1)
        {
            final MainActivity activity = GameContext.getInstance().getActivity();
            
            Runnable task = new Runnable()
            {
                public void run()
                {
                    GameContext.getInstance().getActivity().showInterstitial();
                }
            };
            activity.runOnUiThread(task);
            return true;
        }
        
        if (cmd == 2)
        {
            final MainActivity activity = GameContext.getInstance().getActivity();
            
            Runnable task = new Runnable()
            {
                public void run()
                {
                    GameContext.getInstance().getActivity().showRewardedAd();
                }
            };
            activity.runOnUiThread(task);
            return true;
        }
        
        if (cmd == 23)
        {
            return GameContext.getInstance().getActivity().isAnalyticsSent();
        }
        
        if (cmd == 3)
        {
            final MainActivity activity = GameContext.getInstance().getActivity();
            
            Runnable task = new Runnable()
            {
                public void run()
                {
                    GameContext.getInstance().getActivity().purchaseItem(value);
                }
            };
            activity.runOnUiThread(task);
            return true;
        }
        else if (cmd == 4)
        {
            final MainActivity activity = GameContext.getInstance().getActivity();
            
            Runnable task = new Runnable()
            {
                public void run()
                {
                    // openUrl() queues its work again, this time onto the game thread, so this
                    // command crosses the UI thread first.
                    openUrl(value);
                }
            };
            activity.runOnUiThread(task);
            return true;
        }
        else
        {
            if (cmd == 5)
            {
                // value is parsed on the calling thread. A non-numeric value throws
                // NumberFormatException out of handleCommand() before anything is queued. Codes 6
                // and 9 behave the same way.
                final int relayValue = Integer.parseInt(value);
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().showBanner(relayValue);
                    }
                };
                activity.runOnUiThread(task);
                return RemoteConfig.hasError;
            }
            else if (cmd == 6)
            {
                final int relayValue = Integer.parseInt(value);
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().hideBanner(relayValue);
                    }
                };
                activity.runOnUiThread(task);
                return true;
            }
            else if (cmd == 11)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().playVideo(value);
                    }
                };
                activity.runOnUiThread(task);
                return true;
            }
            else if (cmd == 7)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().callSuperBackPressed();
                    }
                };
                activity.runOnUiThread(task);
                return true;
            }
            else if (cmd == 8)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            MainActivity mainActivity = GameContext.getInstance().getActivity();
                            // If sign-in is available the leaderboards are shown; otherwise
                            // signIn(true, -1) is requested instead.
                            boolean signedIn = mainActivity.isGoogleSignInAvailable();
                            if (signedIn)
                            {
                                GameContext.getInstance().getActivity().showLeaderboards();
                            }
                            else
                            {
                                GameContext.getInstance().getActivity().signIn(true, -1);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                };
                activity.runOnUiThread(task);
                return true;
            }
            else if (cmd == 9)
            {
                final int score = Integer.parseInt(value);
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            MainActivity mainActivity = GameContext.getInstance().getActivity();
                            // When sign-in is not available, the score is not sent.
                            boolean signedIn = mainActivity.isGoogleSignInAvailable();
                            if (signedIn)
                            {
                                GameContext.getInstance().getActivity().submitScore(score);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                };
                activity.runOnUiThread(task);
                return true;
            }
            else if (cmd == 10)
            {
                // value has the form "url^key^val^key^val…". The first field is the URL and the
                // rest are key/value pairs; a last value may be empty. The country is added after
                // the pairs, so it replaces a caller-supplied key of the same name.
                final String[] parts = value.split("\\^", -1);
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        // For example, "u^a^1^b^" splits into ["u", "a", "1", "b", ""]. That gives
                        // url "u" and the params {a:"1", b:""} before the country is added.
                        String url = parts[0];
                        Map<String, String> params = new HashMap<>();
                        
                        int i = 1;
                        while (i < parts.length)
                        {
                            String key = parts[i];
                            String keyValue = parts[i + 1];
                            params.put(key, keyValue);
                            i = i + 2;
                        }
                        
                        String country = getCountry();
                        params.put(GameContext.getInstance().getCountryKey(), country);
                        sendRequest(url, params);
                    }
                };
                activity.runOnUiThread(task);
                
                MainActivity mainActivity = MainActivity.getInstance();
                // The request is only queued here. The result reports hasInterstitial(), not the
                // outcome of the request.
                return mainActivity.hasInterstitial();
            }
            else if (cmd == 12)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().refreshInterstitial();
                    }
                };
                activity.runOnUiThread(task);
                return false;
            }
            else if (cmd == 13)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().refreshRewardedAd();
                    }
                };
                activity.runOnUiThread(task);
            }
            else if (cmd == 14)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().showTextInput(value);
                    }
                };
                activity.runOnUiThread(task);
            }
            else if (cmd == 15)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        GameContext.getInstance().getActivity().hideTextInput();
                    }
                };
                activity.runOnUiThread(task);
            }
            else if (cmd == 24)
            {
                // Runs synchronously on the calling thread, unlike most commands.
                return ResourceManager.getInstance().hasPermission(value);
            }
            else if (cmd == 25)
            {
                // The two values are queued back to the game as codes 16 and 17, and the command
                // returns true.
                ResourceManager.getInstance().sendDeviceInfo();
            }
            else if (cmd == 16)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        SoundEngine.getInstance().suppress();
                    }
                };
                activity.runOnUiThread(task);
                return false;
            }
            else if (cmd == 17)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        SoundEngine.getInstance().unsuppress();
                    }
                };
                activity.runOnUiThread(task);
            }
            else if (cmd == 18)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        SoundEngine.getInstance().mute();
                    }
                };
                activity.runOnUiThread(task);
                return false;
            }
            else if (cmd == 19)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        SoundEngine.getInstance().unmute();
                    }
                };
                activity.runOnUiThread(task);
                return false;
            }
            else if (cmd == 20)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        SoundEngine.getInstance().stopAll();
                    }
                };
                activity.runOnUiThread(task);
            }
            else if (cmd == 21)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        SoundEngine.getInstance().resumeAll();
                    }
                };
                activity.runOnUiThread(task);
            }
            else if (cmd == 22)
            {
                final MainActivity activity = GameContext.getInstance().getActivity();
                
                Runnable task = new Runnable()
                {
                    public void run()
                    {
                        SoundEngine.getInstance().pauseAll();
                    }
                };
                activity.runOnUiThread(task);
            }
        }
        
        return true;
    }

    public String getActivityLabel()
    {
        return "Activity";
    }

    /**
     * Queues GameUtils.sa with both ints on the game thread.
     */
    public void dispatchSa(final int val1, final int val2)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.sa(val1, val2);
            }
        };
        this.postToGameThread(task);
    }

    public String getExtensionSeparator()
    {
        return ".";
    }

    public String getPlatformKey()
    {
        return "Platform";
    }

    public void dispatchCode15(int code)
    {
        // The int is converted to decimal text on the calling thread, before the task is queued.
        String codeStr = Integer.toString(code);
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(15, codeStr);
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCp(final String text)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cp(text);
            }
        };
        this.postToGameThread(task);
    }

    public void dispatchCode8(Boolean showFlag)
    {
        String showKey = SoundEngine.getInstance().getShowKey();
        String notShowKey = RemoteConfig.getNotShowKey();

        // Sends SoundEngine's show key when the flag is true and RemoteConfig's not-show key
        // otherwise. A null Boolean throws on unboxing.
        final String choice = showFlag.booleanValue() ? showKey : notShowKey;

        Runnable task = new Runnable()
        {
            public void run()
            {
                GameUtils.cc(8, choice);
            }
        };
        this.postToGameThread(task);
    }

    /**
     * On the game thread, calls GameUtils.ca once. Then for each entry it reads four keys, starts
     * the icon fetch and passes the values to GameUtils.ap. An entry missing a key throws a
     * JSONException that skips every later entry and the final dispatchCode14(). That call queues
     * another task, so code 14 runs after this one finishes.
     */
    public void loadPromotionList(final JSONArray list)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                try
                {
                    GameUtils.ca();

                    int idx = 0;
                    while (idx < list.length())
                    {
                        JSONObject item = list.getJSONObject(idx);
                        int id = item.getInt(GameContext.getInstance().getGameIdKey());
                        int priority = item.getInt(GameContext.getInstance().getPriorityKey());
                        String url = item.getString(GameContext.getInstance().getUrlKey());
                        String name = item.getString(GameContext.getInstance().getGameNameKey());

                        downloadIcon(id);
                        GameUtils.ap(id, name, priority, url);

                        ++idx;
                    }

                    dispatchCode14();
                }
                catch (Exception e)
                {
                }
            }
        };
        this.postToGameThread(task);
    }

    private String getConfigFileName()
    {
        return "gameConfig.sav";
    }

    /**
     * Takes a raw Map and sends it with no target or callback, so the reply is read but never
     * delivered.
     */
    public void sendRequest(String urlString, Map params)
    {
        GameContext.getInstance().postRequest(urlString, params, null, null);
    }
}
