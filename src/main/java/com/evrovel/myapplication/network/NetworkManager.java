/*
 * Wraps the app's calls to a PHP backend behind one process-wide OkHttp client. Each public method
 * builds a GET or POST to "ajax.php" (or "api.php" in one case) and hands it to executeRequest,
 * which returns either the raw body or an error string. executeRequestInternal runs the call
 * asynchronously and retries once on port 8080 for the two known hosts when the connection fails
 * or the server answers 403, 404 or 5xx. It then posts the outcome to the main thread, where the
 * public method parses the body with Gson into one of the nested response classes and forwards it
 * to the caller's ApiCallback. The base URL and the logged-in user's id and username live in
 * fields and are mirrored into SharedPreferences so they survive a restart.
 */
package com.evrovel.myapplication.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evrovel.myapplication.models.AndroidApp;
import com.evrovel.myapplication.models.Dialog;
import com.evrovel.myapplication.models.Message;
import com.evrovel.myapplication.models.Post;
import com.evrovel.myapplication.models.User;
import com.evrovel.myapplication.models.Video;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkManager {
    /**
     * Default base URL, used when nothing is stored or setBaseUrl gets null or empty. It ends with
     * "/" because endpoint names such as "ajax.php" are appended to it directly.
     */
    private static final String PRIMARY_BASE_URL = "https://social-main.example/dashboard/";
    /**
     * One preferences file holds the stored base URL and the saved user id and username.
     */
    private static final String PREF_NAME = "newcontact_prefs";
    private static final String KEY_BASE_URL = "base_url";
    /**
     * Sent only by getAllUsers, as the api_key query parameter. loggableUrl removes that parameter
     * before URLs are written to the log.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile NetworkManager instance;
    private final OkHttpClient client;
    private final SimpleCookieJar cookieJar;
    private final Gson gson;
    private final Context context;
    private final Handler mainHandler;
    /**
     * Set by login and cleared by logout. On startup the constructor rebuilds it from preferences
     * with only id and username filled in.
     */
    private User currentUser;
    /**
     * Holds a trailing slash once sanitizeUrl has run, since every request URL is this value
     * followed by an endpoint name.
     */
    private String currentBaseUrl = PRIMARY_BASE_URL;

    private NetworkManager(Context context) {
        this.context = context;
        this.cookieJar = new SimpleCookieJar(context);
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentBaseUrl = prefs.getString(KEY_BASE_URL, PRIMARY_BASE_URL);
        
        // Восстанавливаем сохранённого пользователя
        int savedUserId = prefs.getInt("current_user_id", 0);
        String savedUsername = prefs.getString("current_username", null);
        // A zero id counts as no saved user, so the user is restored only when both keys were
        // written by login.
        if (savedUserId != 0 && savedUsername != null) {
            currentUser = new User();
            currentUser.id = savedUserId;
            currentUser.username = savedUsername;
        }
        
        // Runs after the stored value is read, so a saved URL that lacks a scheme or a trailing
        // slash is normalised before the first request.
        sanitizeUrl();
        
        // The client keeps cookies in cookieJar, follows redirects including switches between http
        // and https, and allows 15 seconds to connect and 20 seconds per read or write.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS);

        // The builder passes through Tls12SocketFactory.enableTls12OnPreLollipop before build. The
        // client is final, so later base URL changes reuse the same client and cookie jar.
        this.client = Tls12SocketFactory.enableTls12OnPreLollipop(builder).build();
        
        // Lenient mode lets Gson accept input that strict parsing rejects, such as unquoted names
        // or single-quoted strings.
        this.gson = new GsonBuilder().setLenient().create();
        // Bound to the main looper. sendSuccess and sendError post here, so results reach callers
        // on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    private void sanitizeUrl() {
        if (currentBaseUrl == null) {
            currentBaseUrl = PRIMARY_BASE_URL;
        }
        currentBaseUrl = currentBaseUrl.trim();
        if (!currentBaseUrl.startsWith("http://") && !currentBaseUrl.startsWith("https://")) {
            currentBaseUrl = "https://" + currentBaseUrl;
        }
        if (!currentBaseUrl.endsWith("/")) {
            currentBaseUrl = currentBaseUrl + "/";
        }
    }

    /**
     * The unsynchronized check skips the lock once the instance exists. The second check inside
     * the lock stops two threads that both saw null from building two instances. Only the
     * application context is kept, so no Activity is retained, and the context passed on later
     * calls is ignored.
     */
    public static NetworkManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Null or empty resets to the primary URL and deletes the stored key, so isServerSelected
     * becomes false. Any other value is normalised first, and the normalised form is what gets
     * saved. The change affects requests built afterwards; requests already enqueued keep their
     * old URL.
     */
    public void setBaseUrl(String url) {
        if (url == null || url.isEmpty()) {
            currentBaseUrl = PRIMARY_BASE_URL;
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_BASE_URL).apply();
        } else {
            currentBaseUrl = url;
            sanitizeUrl();
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_BASE_URL, currentBaseUrl).apply();
        }
    }

    public boolean isServerSelected() {
        // Tests whether the key exists, not what it holds. It is true once setBaseUrl has saved a
        // non-empty URL and false after a reset to the default.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).contains(KEY_BASE_URL);
    }

    // Убираем api_key из URL перед записью в лог
    private static String loggableUrl(String url) {
        // HttpUrl.parse returns null for text it cannot parse, and in that case the URL is logged
        // unchanged. All other query parameters are kept.
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null ? parsed.newBuilder().removeAllQueryParameters("api_key").build().toString() : url;
    }

    /**
     * Every public request enters here with retry allowed, so each request gets at most one
     * fallback attempt.
     */
    private void executeRequest(Request request, ApiCallback<String> callback) {
        executeRequestInternal(request, callback, true);
    }

    /**
     * OkHttp calls onFailure and onResponse on its own worker thread. Every result is handed to
     * the callback through sendSuccess or sendError, which run it on the main thread. allowRetry
     * is true for the first attempt and false for the fallback, which stops the chain after two
     * attempts.
     */
    private void executeRequestInternal(Request request, ApiCallback<String> callback, boolean allowRetry) {
        if (request == null) {
            sendError(callback, "Ошибка: некорректный запрос");
            return;
        }

        Log.d("NetworkManager", "Executing request: " + loggableUrl(request.url().toString()));

        try {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("NetworkManager", "Request failed: " + e.getMessage());
                    
                    // The first attempt may fall back; a fallback attempt that fails goes straight
                    // to sendError below.
                    if (allowRetry) {
                        String url = request.url().toString();
                        boolean needsFallback = false;
                        String newUrl = null;

                        // Фоллбек: для известных хостов без порта пробуем :8080 (схема та же, на http не переходим)
                        if ((url.contains("social-main.example") || url.contains("social-alt.example")) && !url.contains(":8080")) {
                            if (url.contains("social-main.example/dashboard/")) {
                                newUrl = url.replace("social-main.example/dashboard/", "social-main.example:8080/dashboard/");
                            } else if (url.contains("social-alt.example/dashboard/")) {
                                newUrl = url.replace("social-alt.example/dashboard/", "social-alt.example:8080/dashboard/");
                            } else if (url.contains("social-main.example")) {
                                newUrl = url.replace("social-main.example", "social-main.example:8080");
                            } else if (url.contains("social-alt.example")) {
                                newUrl = url.replace("social-alt.example", "social-alt.example:8080");
                            }
                            needsFallback = true;
                        }

                        // The return keeps this attempt from also reporting its own error, so the
                        // caller sees only the outcome of the fallback.
                        if (needsFallback && newUrl != null) {
                            Log.d("NetworkManager", "Retrying with fallback: " + loggableUrl(newUrl));
                            Request newRequest = request.newBuilder().url(newUrl).build();
                            executeRequestInternal(newRequest, callback, false);
                            return;
                        }
                    }
                    // Reached for unknown hosts, for URLs already on port 8080, and for failed
                    // fallback attempts.
                    sendError(callback, "Ошибка подключения: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response == null) {
                            sendError(callback, "Ошибка: нет ответа");
                            return;
                        }

                        // A 5xx, 403 or 404 answer from a known host on its default port triggers
                        // the same port-8080 rewrite as a connection failure. Other codes, such as
                        // 400 or 401, fall through to the error report below.
                        if (allowRetry && (response.code() >= 500 || response.code() == 403 || response.code() == 404)) {
                            String url = request.url().toString();
                            boolean needsFallback = false;
                            String newUrl = null;

                            if ((url.contains("social-main.example") || url.contains("social-alt.example")) && !url.contains(":8080")) {
                                if (url.contains("social-main.example/dashboard/")) {
                                    newUrl = url.replace("social-main.example/dashboard/", "social-main.example:8080/dashboard/");
                                } else if (url.contains("social-alt.example/dashboard/")) {
                                    newUrl = url.replace("social-alt.example/dashboard/", "social-alt.example:8080/dashboard/");
                                } else if (url.contains("social-main.example")) {
                                    newUrl = url.replace("social-main.example", "social-main.example:8080");
                                } else if (url.contains("social-alt.example")) {
                                    newUrl = url.replace("social-alt.example", "social-alt.example:8080");
                                }
                                needsFallback = true;
                            }

                            if (needsFallback && newUrl != null) {
                                Log.d("NetworkManager", "Retrying after error " + response.code() + ": " + loggableUrl(newUrl));
                                // The first response is closed before the new call is started,
                                // which releases its connection.
                                response.close();
                                Request newRequest = request.newBuilder().url(newUrl).build();
                                executeRequestInternal(newRequest, callback, false);
                                return;
                            }
                        }

                        // Any non-2xx code that reaches this point reports only the status code,
                        // and the body is not read. This covers fallback answers and answers from
                        // other hosts.
                        if (!response.isSuccessful()) {
                            Log.e("NetworkManager", "Server error: " + response.code());
                            sendError(callback, "Ошибка сервера: " + response.code());
                            response.close();
                            return;
                        }

                        if (response.body() == null) {
                            sendError(callback, "Пустой ответ");
                            response.close();
                            return;
                        }

                        // string() reads the whole body into memory. An IOException it throws is
                        // turned into the "Ошибка обработки" error by the catch below.
                        String json = response.body().string();
                        // Only a short prefix is logged: a 250-character body appears as its first
                        // 100 characters followed by "...".
                        Log.d("NetworkManager", "Response received: " + (json.length() > 100 ? json.substring(0, 100) + "..." : json));
                        sendSuccess(callback, json);
                    } catch (Exception e) {
                        Log.e("NetworkManager", "Error processing response: " + e.getMessage());
                        sendError(callback, "Ошибка обработки: " + e.getMessage());
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Handles exceptions thrown while creating or enqueueing the call, before any network
            // activity.
            Log.e("NetworkManager", "Fatal error during request execution", e);
            sendError(callback, "Критическая ошибка: " + e.getMessage());
        }
    }

    /**
     * Receives the outcome of a request as either a result or an error message. The public methods
     * receive the raw body on the main thread and forward their parsed result from there.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String error);
    }

    /**
     * Posts the credentials as form fields. A parsed reply whose success flag is false still
     * arrives through onSuccess, so the caller must check res.success and res.error. Only a null
     * parse result or a Gson exception becomes onError.
     */
    public void login(String username, String password, ApiCallback<UserResponse> callback) {
        try {
            RequestBody body = new FormBody.Builder()
                    .add("action", "login").add("username", username).add("password", password).build();
            Request request = new Request.Builder().url(currentBaseUrl + "ajax.php").post(body).build();
            executeRequest(request, new ApiCallback<String>() {
                @Override public void onSuccess(String result) {
                    try {
                        UserResponse res = gson.fromJson(result, UserResponse.class);
                        if (res != null) {
                            if (res.success) {
                                // A successful login keeps the user in memory and saves its id and
                                // username, so the constructor can restore them after a restart.
                                currentUser = res.user;
                                if (currentUser != null) {
                                    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                                            .putInt("current_user_id", currentUser.id)
                                            .putString("current_username", currentUser.username)
                                            .apply();
                                }
                            }
                            callback.onSuccess(res);
                        }
                        else {
                            callback.onError("Ошибка: пустой JSON");
                        }
                    }
                    catch (Exception e) {
                        callback.onError("Ошибка парсинга");
                    }
                }
                @Override public void onError(String e) { callback.onError(e); }
            });
        } catch (Exception e) {
            // Exceptions while building the form or request are reported directly on the calling
            // thread, not posted to the main handler.
            callback.onError("Ошибка формирования запроса: " + e.getMessage());
        }
    }

    /**
     * Reads only the logged_in flag from the reply. The request carries whatever cookies the jar
     * holds.
     */
    public void checkSession(ApiCallback<SessionResponse> callback) {
        Request req = new Request.Builder().url(currentBaseUrl + "ajax.php?action=check_session").get().build();
        executeRequest(req, new ApiCallback<String>() {
            @Override public void onSuccess(String result) {
                // This Gson parsing runs on the main thread, because executeRequest delivers the
                // body through sendSuccess.
                try { callback.onSuccess(gson.fromJson(result, SessionResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); }
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    public void getPosts(int limit, int offset, ApiCallback<PostsResponse> callback) {
        // limit and offset are integers, so they need no URL encoding. For example, limit 20 with
        // offset 40 appends "ajax.php?action=get_posts&limit=20&offset=40" to the base URL.
        Request req = new Request.Builder().url(currentBaseUrl + "ajax.php?action=get_posts&limit=" + limit + "&offset=" + offset).get().build();
        executeRequest(req, new ApiCallback<String>() {
            @Override public void onSuccess(String result) {
                try { callback.onSuccess(gson.fromJson(result, PostsResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); }
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Sends a multipart form. The attachment is added only when both file and fileType are
     * non-null; otherwise the post carries text only.
     */
    public void createPost(String message, File file, String fileType, ApiCallback<BaseResponse> callback) {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "create_post").addFormDataPart("message", message);
        if (file != null && fileType != null) {
            String fieldName = "image";
            // The form field name comes from the MIME type prefix: "video/mp4" goes under "video",
            // "audio/mpeg" under "audio", and anything else, such as "image/png", under "image".
            if (fileType.startsWith("video")) fieldName = "video";
            else if (fileType.startsWith("audio")) fieldName = "audio";
            // fileType also becomes the part's Content-Type. The file is read when OkHttp writes
            // the request body, not here.
            RequestBody body = RequestBody.create(MediaType.parse(fileType), file);
            b.addFormDataPart(fieldName, file.getName(), body);
        }
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php").post(b.build()).build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, BaseResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Unlike createPost, this method puts any attachment under the single field "file_attach",
     * whatever its type.
     */
    public void sendMessage(int toUserId, String message, File file, String fileType, ApiCallback<SendMessageResponse> callback) {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("action", "send_message").addFormDataPart("to_user_id", String.valueOf(toUserId)).addFormDataPart("message", message);
        if (file != null && fileType != null) {
            RequestBody body = RequestBody.create(MediaType.parse(fileType), file);
            b.addFormDataPart("file_attach", file.getName(), body);
        }
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php").post(b.build()).build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, SendMessageResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    public void getDialogs(ApiCallback<DialogsResponse> callback) {
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php?action=get_dialogs").get().build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, DialogsResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Trims the body before parsing and logs the full raw reply. On a parse failure the error
     * includes the Gson exception text, where most methods here report a generic message.
     */
    public void getMessages(int withUserId, ApiCallback<MessagesResponse> callback) {
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php?action=get_messages&with_user_id=" + withUserId).get().build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String json) { 
                try { 
                    Log.d("NetworkManager", "Raw messages response: " + json);
                    callback.onSuccess(gson.fromJson(json.trim(), MessagesResponse.class)); 
                } catch (Exception e) { 
                    Log.e("NetworkManager", "Messages parsing error: " + e.getMessage());
                    callback.onError("Ошибка парсинга сообщений: " + e.getMessage()); 
                } 
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    public void getProfile(int userId, ApiCallback<ProfileResponse> callback) {
        // The user id is sent as the "id" query parameter, and Gson places the result in
        // ProfileResponse.profile.
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php?action=get_profile&id=" + userId).get().build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, ProfileResponse.class)); } catch (Exception e) { callback.onError("Error parsing profile"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    public void getFriends(ApiCallback<FriendsResponse> callback) {
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php?action=get_friends").get().build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, FriendsResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Calls "api.php" with the API key instead of "ajax.php". It expects a bare JSON array of
     * users rather than an object with a success flag.
     */
    public void getAllUsers(ApiCallback<List<User>> callback) {
        Request r = new Request.Builder().url(currentBaseUrl + "api.php?api_key=" + API_KEY + "&action=users").get().build();
        executeRequest(r, new ApiCallback<String>() {
            // TypeToken keeps the List<User> element type that erasure would otherwise lose, so
            // Gson builds User objects.
            @Override public void onSuccess(String result) { try { Type t = new TypeToken<List<User>>(){}.getType(); callback.onSuccess(gson.fromJson(result, t)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Unwraps VideosResponse so callers get the list directly. On success the videos list is
     * passed on, and it is null if the key is absent. A false flag passes the server's error
     * string, which may itself be null, and a null parse result passes "Unknown error".
     */
    public void getVideos(ApiCallback<List<Video>> callback) {
        Request request = new Request.Builder()
                .url(currentBaseUrl + "ajax.php?action=get_videos")
                .get()
                .build();

        executeRequest(request, new ApiCallback<String>() {
            @Override public void onSuccess(String json) {
                try {
                    Log.d("NetworkManager", "Raw videos response: " + json);
                    VideosResponse response = gson.fromJson(json.trim(), VideosResponse.class);
                    if (response != null && response.success) {
                        callback.onSuccess(response.videos);
                    } else {
                        callback.onError(response != null ? response.error : "Unknown error");
                    }
                } catch (Exception e) {
                    Log.e("NetworkManager", "Videos parsing error: " + e.getMessage());
                    callback.onError("Ошибка парсинга видео: " + e.getMessage());
                }
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Posts the video id as a form field. The reply carries only the success flag and error text.
     */
    public void incrementVideoView(int videoId, ApiCallback<BaseResponse> callback) {
        RequestBody body = new FormBody.Builder()
                .add("action", "increment_video_view")
                .add("video_id", String.valueOf(videoId))
                .build();

        Request request = new Request.Builder()
                .url(currentBaseUrl + "ajax.php")
                .post(body)
                .build();

        executeRequest(request, new ApiCallback<String>() {
            @Override public void onSuccess(String json) {
                try {
                    callback.onSuccess(gson.fromJson(json, BaseResponse.class));
                } catch (Exception e) {
                    callback.onError("Error parsing");
                }
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Same unwrapping as getVideos, applied to AppsResponse.apps.
     */
    public void getAndroidApps(ApiCallback<List<AndroidApp>> callback) {
        Request request = new Request.Builder()
                .url(currentBaseUrl + "ajax.php?action=get_android_apps")
                .get()
                .build();

        executeRequest(request, new ApiCallback<String>() {
            @Override public void onSuccess(String json) {
                try {
                    Log.d("NetworkManager", "Raw apps response: " + json);
                    AppsResponse response = gson.fromJson(json.trim(), AppsResponse.class);
                    if (response != null && response.success) {
                        callback.onSuccess(response.apps);
                    } else {
                        callback.onError(response != null ? response.error : "Unknown error");
                    }
                } catch (Exception e) {
                    Log.e("NetworkManager", "Apps parsing error: " + e.getMessage());
                    callback.onError("Ошибка парсинга приложений: " + e.getMessage());
                }
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Posts the app id as a form field and returns the plain success or error reply.
     */
    public void incrementAppDownload(int appId, ApiCallback<BaseResponse> callback) {
        RequestBody body = new FormBody.Builder()
                .add("action", "increment_app_download")
                .add("app_id", String.valueOf(appId))
                .build();

        Request request = new Request.Builder()
                .url(currentBaseUrl + "ajax.php")
                .post(body)
                .build();

        executeRequest(request, new ApiCallback<String>() {
            @Override public void onSuccess(String json) {
                try {
                    callback.onSuccess(gson.fromJson(json, BaseResponse.class));
                } catch (Exception e) {
                    callback.onError("Error parsing");
                }
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Posts the friend id as a form field and returns the plain success or error reply.
     */
    public void addFriend(int friendId, ApiCallback<BaseResponse> callback) {
        RequestBody b = new FormBody.Builder()
                .add("action", "add_friend")
                .add("friend_id", String.valueOf(friendId))
                .build();
        Request r = new Request.Builder()
                .url(currentBaseUrl + "ajax.php")
                .post(b)
                .build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, BaseResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Sends all three profile fields on every call.
     */
    public void updateProfile(String firstName, String lastName, String status, ApiCallback<BaseResponse> callback) {
        RequestBody b = new FormBody.Builder()
                .add("action", "update_profile")
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("status", status)
                .build();
        Request r = new Request.Builder()
                .url(currentBaseUrl + "ajax.php")
                .post(b)
                .build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, BaseResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Makes no per-video request: it downloads the whole list through getVideos and returns the
     * first entry whose id matches. A null list, an empty list and an absent id all end in "Video
     * not found", while errors from getVideos pass through unchanged. The linear scan runs on the
     * main thread.
     */
    public void getVideoDetails(int videoId, ApiCallback<Video> callback) {
        getVideos(new ApiCallback<List<Video>>() {
            @Override public void onSuccess(List<Video> result) {
                if (result != null) {
                    for (Video v : result) {
                        if (v.id == videoId) {
                            callback.onSuccess(v);
                            return;
                        }
                    }
                }
                callback.onError("Video not found");
            }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Returns the question text. register later sends the numeric answer.
     */
    public void getCaptcha(ApiCallback<CaptchaResponse> callback) {
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php?action=get_captcha").get().build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, CaptchaResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * captchaAnswer is sent as its decimal string, for example 12 becomes "12".
     */
    public void register(String username, String password, String firstName, String lastName, int captchaAnswer, ApiCallback<BaseResponse> callback) {
        RequestBody body = new FormBody.Builder()
                .add("action", "register")
                .add("username", username)
                .add("password", password)
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("captcha_answer", String.valueOf(captchaAnswer))
                .build();
        Request r = new Request.Builder()
                .url(currentBaseUrl + "ajax.php")
                .post(body)
                .build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { callback.onSuccess(gson.fromJson(result, BaseResponse.class)); } catch (Exception e) { callback.onError("Error parsing"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Local state is cleared only after the server answers with a 2xx body; on a network or HTTP
     * error the cookies and saved user stay in place. Cookies, the in-memory user and both saved
     * keys are cleared before the reply is parsed, so a parse failure still leaves the app logged
     * out locally but reports "Error logout".
     */
    public void logout(ApiCallback<BaseResponse> callback) {
        Request r = new Request.Builder().url(currentBaseUrl + "ajax.php?action=logout").get().build();
        executeRequest(r, new ApiCallback<String>() {
            @Override public void onSuccess(String result) { try { cookieJar.clear(); currentUser = null; context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove("current_user_id").remove("current_username").apply(); callback.onSuccess(gson.fromJson(result, BaseResponse.class)); } catch (Exception e) { callback.onError("Error logout"); } }
            @Override public void onError(String e) { callback.onError(e); }
        });
    }

    /**
     * Posting instead of calling directly moves delivery from OkHttp's worker thread to the main
     * thread. The callback runs after the currently handled message finishes.
     */
    private <T> void sendSuccess(final ApiCallback<T> callback, final T result) {
        mainHandler.post(new Runnable() { @Override public void run() { callback.onSuccess(result); } });
    }

    /**
     * Also used for a null request, so even that error arrives asynchronously.
     */
    private void sendError(final ApiCallback<?> callback, final String error) {
        mainHandler.post(new Runnable() { @Override public void run() { callback.onError(error); } });
    }

    /**
     * Null before login and after logout. After a restart only id and username are set.
     */
    public User getCurrentUser() { return currentUser; }
    /**
     * Returns the normalised form, which ends with a slash.
     */
    public String getCurrentBaseUrl() { return currentBaseUrl; }

    /**
     * Field names must match the JSON keys exactly, because Gson is built without a naming policy;
     * that is why names such as has_more and logged_in keep snake_case. Renaming a field silently
     * leaves it at its default value.
     */
    public static class BaseResponse { public boolean success; public String error; }
    /**
     * CaptchaResponse and SessionResponse do not extend BaseResponse, so any success or error keys
     * in those replies are dropped.
     */
    public static class CaptchaResponse { public String question; }
    public static class UserResponse extends BaseResponse { public User user; }
    public static class SessionResponse { public boolean logged_in; }
    public static class PostsResponse extends BaseResponse { public List<Post> posts; public boolean has_more; }
    public static class DialogsResponse extends BaseResponse { public List<Dialog> dialogs; }
    public static class MessagesResponse extends BaseResponse { public List<Message> messages; }
    public static class ProfileResponse extends BaseResponse { public User profile; }
    public static class FriendsResponse extends BaseResponse { public List<User> friends; }
    public static class SendMessageResponse extends BaseResponse { public int message_id; }
    public static class VideosResponse extends BaseResponse { public List<Video> videos; }
    public static class AppsResponse extends BaseResponse { public List<AndroidApp> apps; }
}
