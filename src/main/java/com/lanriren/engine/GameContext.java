/*
 * Keeps one process-wide GameContext that holds the current MainActivity and a tag, builds server
 * URLs from values supplied by SoundEngine and MainActivity, and runs HTTP work off the calling
 * thread. downloadRequest and postRequest fill a RequestTask, number it from the shared static
 * counter and call start(), which picks a handler on a new thread by comparing the task's type
 * with keys from SoundEngine. A posted response is handed back by reflection to a named one-String
 * method on the target, queued onto the game thread through ResourceManager. setActivity must run
 * before anything that reads the activity. The remaining getters return fixed keys and values.
 */
package com.lanriren.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class GameContext
{
    /**
     * Filled lazily by getInstance(); all shared state, such as the activity, is reached through
     * this object.
     */
    public static GameContext instance;
    private MainActivity activity;
    private String tag;
    /**
     * Shared by all requests: each one takes the current value as its id and then increments it,
     * so the first request gets 0 and the next 1. The id is used only in the worker thread's name.
     */
    public static int requestCounter = 0;

    /**
     * The activity stays null until setActivity() is called. The tag starts as an empty string,
     * not null.
     */
    public GameContext()
    {
        this.activity = null;
        this.tag = "";
    }

    public static GameContext getInstance()
    {
        if (instance == null) { instance = new GameContext(); }
        return instance;
    }

    public void setActivity(MainActivity mainActivity)
    {
        this.activity = mainActivity;
    }

    /**
     * Joins prefix, device info, ":", request code and "/gamedatas/". For example, prefix P,
     * device info H and request code 8080 give "PH:8080/gamedatas/". The trailing slash lets
     * callers append a relative path, as downloadIcon() does with "icons/icon_<id>.sp".
     */
    public String getGameDataUrl()
    {
        String httpPrefix = SoundEngine.getInstance().getHttpPrefix();
        String separator = ":";
        String slash = "/";
        String deviceInfo = MainActivity.getInstance().getDeviceInfo();
        String requestCode = Integer.toString(MainActivity.getInstance().getRequestCode());
        String result = httpPrefix + deviceInfo + separator + requestCode + slash + "gamedatas" + slash;
        return result;
    }

    /**
     * Uses the same prefix, device info and ":" plus request code as getGameDataUrl(), but appends
     * the login path directly with no separator, so that path must carry its own leading slash.
     */
    public String getGameRootUrl()
    {
        String httpPrefix = SoundEngine.getInstance().getHttpPrefix();
        String separator = ":";
        String deviceInfo = MainActivity.getInstance().getDeviceInfo();
        String requestCode = Integer.toString(MainActivity.getInstance().getRequestCode());
        String path = MainActivity.getInstance().getLoginPath();
        String result = httpPrefix + deviceInfo + separator + requestCode + path;
        return result;
    }

    public MainActivity getActivity()
    {
        return this.activity;
    }

    public String getTag()
    {
        return this.tag;
    }

    /**
     * Asks RemoteConfig.buildUrl() for a method name, looks up a public no-argument method with
     * that name on the activity's runtime class, and returns its result as a string. Any failure
     * gives "", including a null activity, no such method, or a null return value.
     * ResourceManager.hasPermission() passes the result as a package name.
     */
    public String invokeActivityGetter()
    {
        String result = "";

        try
        {
            String methodName = RemoteConfig.buildUrl();
            MainActivity act = this.activity;
            Class<?> actClass = act.getClass();
            Method method = actClass.getMethod(methodName);
            Object invoked = method.invoke(act);
            result = invoked.toString();
        }
        catch (Exception e)
        {
        }

        return result;
    }

    public void setTag(String tagValue)
    {
        this.tag = tagValue;
    }

    /**
     * Starts a background download into the cache root under fileName. The type key routes the
     * task to downloadToFile() in start().
     */
    public void downloadRequest(String urlStr, String fileName, Object target, String callback)
    {
        GameContext.RequestTask task = new GameContext.RequestTask();
        task.requestId = GameContext.requestCounter;
        ++GameContext.requestCounter;
        task.url = urlStr;
        task.fileName = fileName;
        task.target = target;
        task.callbackName = callback;
        // The type comes from the same SoundEngine key that start() compares against. That match
        // is what routes this task to downloadToFile().
        task.type = SoundEngine.getInstance().getHttpDownloadKey();
        task.start();
    }

    /**
     * fileName stays null. target and callback may be null, as ResourceManager.sendRequest()
     * passes them. In that case the reflective lookup in invokeCallback() throws on the game
     * thread, the exception is swallowed, and the response is dropped.
     */
    public void postRequest(String urlStr, Map<String, String> params, Object target, String callback)
    {
        GameContext.RequestTask task = new GameContext.RequestTask();
        task.requestId = GameContext.requestCounter;
        ++GameContext.requestCounter;
        task.url = urlStr;
        task.callbackName = callback;
        task.target = target;
        // This value has to equal neither of the two keys that start() checks, so the task falls
        // through to postAndRead().
        task.type = "post";
        task.params = params;
        task.start();
    }

    public String getStoreName()
    {
        return "googleplay";
    }

    public int getMaxRetries()
    {
        return 52;
    }

    public int getTimeoutLimit()
    {
        return 194;
    }

    public int getBufferLimit()
    {
        return 208;
    }

    public int getTypeCode()
    {
        return 23;
    }

    public String getActiveVersionCodeKey()
    {
        return "ActiveVersionCode";
    }

    public String getCountryKey()
    {
        return "Country";
    }

    public String getGameIdKey()
    {
        return "GameID";
    }

    public String getGameNameKey()
    {
        return "GameName";
    }

    public String getPromotionListKey()
    {
        return "GamePromotionList";
    }

    public String getStoreUrlPrefix()
    {
        return "http://play.google.com/store/apps/details?";
    }

    public String getLangKey()
    {
        return "Lang";
    }

    public String getNameKey()
    {
        return "Name";
    }

    public String getNoneValue()
    {
        return "none";
    }

    public String getPriorityKey()
    {
        return "Priority";
    }

    public String getInterstitialFailedEvent()
    {
        return "showInterstitialADFailed";
    }

    public String getRewardVideoFailedKey()
    {
        return "ShowRewardVideoFailed";
    }

    public String getUrlKey()
    {
        return "URL";
    }

    public String getVersionKey()
    {
        return "Version";
    }

    public String getGetMethod()
    {
        return "get";
    }

    public String getSoundKey()
    {
        return "sound";
    }

    /**
     * A single HTTP job. start() runs it on a new thread, choosing the handler by type.
     */
    public class RequestTask
    {
        String url;
        /**
         * A path relative to the cache root. Any subfolder in it must already exist before the
         * download starts.
         */
        String fileName;
        Object target;
        String callbackName;
        Map<String, String> params;
        String type;
        /**
         * Collects the response body for the callback.
         */
        String response;
        int requestId;
        BufferedReader reader;

        public RequestTask()
        {
            // Starts as "" rather than null, because postAndRead() appends to it and concatenating
            // onto null would put the text "null" at the front.
            this.response = "";
        }

        /**
         * Streams the response body into the cache root. Errors are swallowed, and a file whose
         * download broke off is deleted again.
         */
        private void downloadToFile()
        {
            HttpURLConnection conn = null;
            File outputFile = null;

            try
            {
                conn = (HttpURLConnection)new URL(this.url).openConnection();
                // The stream is opened before any file is created. For an error status
                // HttpURLConnection throws here, so nothing is written to the cache.
                InputStream inputStream = conn.getInputStream();

                // getCacheDir() ends in "/", so fileName is appended without a separator. If a
                // parent folder such as "icons/" does not exist, createNewFile() throws and the
                // catch below gives up on the download.
                outputFile = new File(ResourceManager.getInstance().getCacheDir() + this.fileName);
                // The file is created before writing. An interrupted download deletes it below,
                // because ResourceManager.downloadIcon() treats any existing file as already
                // fetched.
                outputFile.createNewFile();

                // There is no catch on this inner try, so both streams are closed before the outer
                // catch deletes the file. The partial file is therefore already released when it
                // is removed.
                try (InputStream in = inputStream; FileOutputStream outStream = new FileOutputStream(outputFile))
                {
                    byte[] buffer = new byte[4096];
                    int bytesRead = inputStream.read(buffer);

                    while (bytesRead != -1)
                    {
                        outStream.write(buffer, 0, bytesRead);
                        outStream.flush();
                        bytesRead = inputStream.read(buffer);
                    }
                }
            }
            catch (Exception e)
            {
                if (outputFile != null) { outputFile.delete(); }
            }
            finally
            {
                if (conn != null) { conn.disconnect(); }
            }
        }

        /**
         * Sends params as URL-encoded "k=v&" pairs, with a trailing '&', then collects the whole
         * body without line breaks. The callback runs only if no exception occurs.
         */
        private void postAndRead()
        {
            HttpURLConnection conn = null;

            try
            {
                conn = (HttpURLConnection)new URL(this.url).openConnection();
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                // setDoOutput(true) is required before getOutputStream() can be used to write the
                // form body.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                OutputStream outputStream = conn.getOutputStream();
                PrintWriter writer = new PrintWriter(outputStream);

                // Builds the body by plain concatenation. For example, {a:"1", b:"x y"} gives
                // "a=1&b=x+y&", because URLEncoder turns a space into '+'. Pair order follows the
                // map's own iteration order.
                String params = "";
                
                // A null params map, or a null key or value, throws here. The exception is
                // swallowed and the callback never runs.
                for (Map.Entry<String, String> entry : this.params.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    params = params + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
                }

                writer.print(params);
                // Closing the writer ends the request body. This must happen before
                // getInputStream(), which reads the reply.
                writer.close();

                InputStream inputStream = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

                this.reader = new BufferedReader(inputStreamReader);
                String line = "";

                // readLine() strips line terminators, so a body of "a\nb" is stored as "ab".
                while (true)
                {
                    line = this.reader.readLine();
                    if (line == null) { break; }
                    this.response = this.response + line;
                }

                this.reader.close();
                // Reached only after the whole body has been read and the reader closed, so the
                // callback always gets the complete text.
                this.invokeCallback();
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (conn != null) { conn.disconnect(); }
            }
        }

        /**
         * Hands the response to the game thread. There, getDeclaredMethod looks only at methods
         * declared on the target's own class, not inherited ones, and they must take exactly one
         * String. A null target or callbackName, or a missing method, ends in a swallowed
         * exception.
         */
        private void invokeCallback()
        {
            try
            {
                ResourceManager.getInstance().postToGameThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Class<?> targetClass = RequestTask.this.target.getClass();
                            Class[] paramTypes = new Class[] { String.class };
                            Method method = targetClass.getDeclaredMethod(RequestTask.this.callbackName, paramTypes);
                            method.invoke(RequestTask.this.target, RequestTask.this.response);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Each call creates one new thread, named by the LogUtil key plus the request id, for
         * example key + "3". The checks run in a fixed order: the get key first, then the download
         * key, and any other type goes to postAndRead().
         */
        public void start()
        {
            final int taskId = this.requestId;

            new Thread(LogUtil.getHttpConnectionKey() + taskId)
            {
                public void run()
                {
                    try
                    {
                        // A type equal to SoundEngine's get key goes to handleNone().
                        if (RequestTask.this.type.equals(SoundEngine.getInstance().getGetKey()))
                        {
                            RequestTask.this.handleNone();
                            return;
                        }

                        if (RequestTask.this.type.equals(SoundEngine.getInstance().getHttpDownloadKey()))
                        {
                            RequestTask.this.downloadToFile();
                            return;
                        }

                        RequestTask.this.postAndRead();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }.start();
        }

        private void handleNone()
        {
        }
    }
}
