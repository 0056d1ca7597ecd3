/*
 * Builds the app's API requests. Most methods resolve an endpoint URL through RequestsRouter, fill
 * a CachableHttpPost with form fields and wrap it in a DataRequest, DataUpload or
 * PaginableDataRequest. initialize must run first, since it stores in static fields the config,
 * installation UUID, shared HTTP timeouts and Context that the builders read. Login, registration,
 * password reminder and config requests lock the post themselves without account credentials. The
 * other posts go through CredentialsDecorator, which appends nick, installation UUID and auth
 * token and then locks. The endpoint list is the only GET and uses a URL template instead of the
 * router.
 */
package com.selrotix.helpers.async;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.selrotix.config.ConfigFactory;
import com.selrotix.config.IConfig;
import com.selrotix.config.StaticDataProvider;
import com.selrotix.helpers.SelrotixException;
import com.selrotix.helpers.RequestsRouter;
import com.selrotix.helpers.RequestsRouter.RouterAction;
import com.selrotix.model.InstallationInformation;
import com.selrotix.model.taskview.TaskViewFetchMode;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DataRequestFactory {
    private static final String   CURRENT_PROTO      = "3";
    /**
     * Can be replaced through the selrotix.endpoints system property; endpoints() fills in %PROTO%
     * and %LANG%.
     */
    private static final String   ENDPOINTS_URL_FORMAT = System.getProperty("selrotix.endpoints", "https://api.sample-host.example/api/%PROTO%/endpoints/%LANG%");
    private static IConfig        config             = null;
    private static String         installationUuid   = null;
    private static HttpParams     httpParameters     = null;
    /**
     * Timeouts in milliseconds: 2 s to connect and 10 s waiting for data, applied through
     * httpParameters.
     */
    private static final int      SOCKET_CONN_TIMEOUT = 2000;
    private static final int      SOCKET_READ_TIMEOUT = 10000;
    /**
     * Sent as client_type on login, registration and password reminder requests; PUSH_PROVIDER is
     * sent as provider with push-id changes.
     */
    private static final int      CLIENT_TYPE        = 1;
    private static final int      PUSH_PROVIDER      = 1;

    private static Context        context            = null;
    
    /**
     * If reading the UUID throws, config is already set but installationUuid, httpParameters and
     * context keep their previous values.
     */
    public static void initialize(Context context) throws SelrotixException {
        config = ConfigFactory.getConfig();
        installationUuid = InstallationInformation.getUuid();
        httpParameters = new BasicHttpParams();
        httpParameters.setParameter(HttpProtocolParams.USER_AGENT, System.getProperty("http.agent"));
        HttpConnectionParams.setConnectionTimeout(httpParameters, SOCKET_CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_READ_TIMEOUT);

        DataRequestFactory.context = context;
    }

    /**
     * installationUuid and httpParameters keep their values; endpoints() reads config and would
     * hit a null config until initialize runs again.
     */
    public static void removeInstance() {
        config = null;
        ConfigFactory.removeInstance();
        context = null;
    }

    public static HttpParams getHttpParameters() {
        return httpParameters;
    }

    /**
     * A null or empty suffix leaves the route URL unchanged; otherwise it goes after a slash, e.g.
     * the TASK_VIEW route with suffix 42 becomes route/42.
     */
    private static String getEndpoint(final RouterAction action, String suffix) {
        String url = RequestsRouter.getEndpoint(action);
        if ((null != suffix) && (suffix.length() > 0)) {
            url += "/" + suffix;
        }
        return url;
    }

    private static String getEndpoint(final RouterAction action) {
        return getEndpoint(action, null);
    }

    /**
     * Callers passing an Integer reach this overload by unboxing, so a null id throws
     * NullPointerException before any URL is built.
     */
    private static String getEndpoint(final RouterAction action, int suffix) {
        return getEndpoint(action, Integer.toString(suffix));
    }

    public static DataRequest endpoints() {
        // With CURRENT_PROTO 3 and a config language of en, the template path ends in
        // 3/endpoints/en.
        String url = ENDPOINTS_URL_FORMAT.replace("%PROTO%", CURRENT_PROTO).replace("%LANG%", config.getLang());

        HttpGet get = new HttpGet(url);
        // A GET is not a CachableHttpPost, so DataRequest accepts it without any lock.
        return new DataRequest(get);
    }

    public static DataRequest authorize(final String nick, final String password) {
        String url = getEndpoint(RouterAction.USER_NORMAL_AUTHORIZE);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        httpPost.put("nick", nick);
        httpPost.put("password", password);
        // installationUuid is null if initialize has not run, and CachableHttpPost leaves a null
        // value out of the body.
        httpPost.put("installation_uuid", installationUuid);
        httpPost.put("client_type", Integer.toString(CLIENT_TYPE));
        httpPost.lock();

        return new DataRequest(httpPost);
    }

    public static DataRequest task_view(final Integer taskId, final TaskViewFetchMode mode, int howMuch, final Integer subject_id,
            final Integer grade_id) {

        String url = getEndpoint(RouterAction.TASK_VIEW, taskId);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        // Optional filters are sent only when non-null, while limit is always sent.
        if (mode != null) httpPost.put("mode", mode.toString());
        httpPost.put("limit", Integer.toString(howMuch));
        if (subject_id != null) httpPost.put("subject_id", subject_id.toString());
        if (grade_id != null) httpPost.put("grade_id", grade_id.toString());

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest ticket_answer(final Integer task_id) {
        String url = getEndpoint(RouterAction.TICKET_ANSWER, task_id);
        CachableHttpPost httpPost = new CachableHttpPost(url);
        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest ticket_update(final Integer task_id, Integer maxTicketTime) {
        // The suffix is built as text, e.g. task 7 and max time 300 give route/7/300; a null
        // argument becomes the text null.
        String url = getEndpoint(RouterAction.TICKET_UPDATE, task_id + "/" + maxTicketTime);
        CachableHttpPost httpPost = new CachableHttpPost(url);
        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }
    
    public static DataRequest ticket_expired(final Integer task_id) {

        String url = getEndpoint(RouterAction.TICKET_EXPIRE, task_id);
        
        CachableHttpPost httpPost = new CachableHttpPost(url);
        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest add_task(final String taskTekst, final Integer subject_id, final Integer pointsChoosen) {

        String url = getEndpoint(RouterAction.TASK_TEXT_ADD);

        
        CachableHttpPost httpPost = new CachableHttpPost(url);

        // subject_id and pointsChoosen are dereferenced here, so a null for either throws
        // NullPointerException.
        httpPost.put("subject_id", subject_id.toString());
        httpPost.put("content", taskTekst);
        httpPost.put("points", pointsChoosen.toString());

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest respond(final Integer task_id, final String response) {

        String url = getEndpoint(RouterAction.RESPONSE_ADD, task_id);
        
        CachableHttpPost httpPost = new CachableHttpPost(url);

        httpPost.put("content", response.toString());

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataUpload add_task_upload(final String taskContent, final Integer subjectId, final Integer pointsChoosen,
            final List<Uri> uris) {
        String url = getEndpoint(RouterAction.TASK_PHOTOS_ADD);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        httpPost.put("subject_id", subjectId.toString());
        httpPost.put("content", taskContent);
        httpPost.put("points", pointsChoosen.toString());

        CredentialsDecorator.decorate(httpPost);

        // Passes the Context stored by initialize, which is null before initialize or after
        // removeInstance.
        return new DataUpload(context, httpPost, uris);
    }

    public static DataRequest register(final String email, final String nick, final String password, final int gender,
            final int birthYear, final int gradeId) {

        String url = getEndpoint(RouterAction.USER_NORMAL_REGISTER);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        // The email is sent under the field name username.
        httpPost.put("username", email);
        httpPost.put("nick", nick);
        httpPost.put("password", password);
        httpPost.put("gender", Integer.toString(gender));
        httpPost.put("birth_year", Integer.toString(birthYear));
        httpPost.put("grade_id", Integer.toString(gradeId));
        httpPost.put("installation_uuid", installationUuid);
        httpPost.put("client_type", Integer.toString(CLIENT_TYPE));
        httpPost.lock();

        return new DataRequest(httpPost);
    }

    public static DataRequest update_push_id(final String pushId) {
        String url = getEndpoint(RouterAction.USER_PUSH_EDIT);
        CachableHttpPost httpPost = new CachableHttpPost(url);
        httpPost.put("push_id", pushId);
        httpPost.put("provider", Integer.toString(PUSH_PROVIDER));
        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest delete_push_id(final String pushId) {
        String url = getEndpoint(RouterAction.USER_PUSH_DELETE);
        CachableHttpPost httpPost = new CachableHttpPost(url);
        httpPost.put("push_id", pushId);
        httpPost.put("provider", Integer.toString(PUSH_PROVIDER));
        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest remindPassword(final String email) {
        String url = getEndpoint(RouterAction.USER_FORGOT);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        httpPost.put("username", email);
        httpPost.put("installation_uuid", installationUuid);
        httpPost.put("client_type", Integer.toString(CLIENT_TYPE));
        httpPost.lock();

        return new DataRequest(httpPost);
    }

    public static DataRequest authorize_by_fb(final String fbToken, final long expires) {
        String url = getEndpoint(RouterAction.USER_FB_AUTHORIZE);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        httpPost.put("installation_uuid", installationUuid);
        httpPost.put("fb_token", fbToken);
        // expires is sent as its decimal text.
        httpPost.put("expires", Long.toString(expires));
        httpPost.put("client_type", Integer.toString(CLIENT_TYPE));
        httpPost.lock();

        return new DataRequest(httpPost);
    }

    public static DataRequest register_by_fb(List<Pair<String, String>> userProvidedFields) {
        String url = getEndpoint(RouterAction.USER_FB_REGISTER);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        httpPost.put("installation_uuid", installationUuid);      
        httpPost.put("client_type", Integer.toString(CLIENT_TYPE));

        // User fields are put after the fixed ones, so a field named installation_uuid or
        // client_type replaces them; a null list adds nothing.
        if (userProvidedFields != null) {
            for (Pair<String, String> pair : userProvidedFields) {
                httpPost.put(pair.first, pair.second);
            }
        }

        httpPost.lock();

        return new DataRequest(httpPost);
    }

    public static DataRequest fb_merge(final String fbToken, final long expires) {
        String url = getEndpoint(RouterAction.USER_FB_MERGE);
        CachableHttpPost httpPost = new CachableHttpPost(url);
        httpPost.put("fb_token", fbToken);
        httpPost.put("expires", String.valueOf(expires));
        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static PaginableDataRequest fetchStreamData(final RouterAction action, final String urlSuffix, Map<String, String> addlPostParams) {
        String url = getEndpoint(action, urlSuffix);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        if (addlPostParams != null) {
            // Extra parameters go in before decorating, so an extra named nick or auth_token is
            // replaced by the credential value.
            httpPost.putMany(addlPostParams);
        }

        CredentialsDecorator.decorate(httpPost);

        return new PaginableDataRequest(context, httpPost);
    }

    public static DataRequest invite(Integer user_id) {
        String url = getEndpoint(RouterAction.BUDDY_INVITE, user_id);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest accept_invitation(Integer user_id) {
        String url = getEndpoint(RouterAction.BUDDY_ACCEPT, user_id);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }

    public static DataRequest hide_invitation(Integer user_id) {
        String url = getEndpoint(RouterAction.BUDDY_HIDE, user_id);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);

    }

    public static DataRequest invitation_list() {
        String url = getEndpoint(RouterAction.FB_INVITATIONS_INDEX);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }
    
    public static DataRequest inviteFacebookFriend(String friendId) {
        String url = getEndpoint(RouterAction.FB_INVITATIONS_INVITE, friendId);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);

    }

    public static DataRequest getConfig() {
        String url = getEndpoint(RouterAction.CONFIG_INDEX);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        // Locked with no fields, so the body is empty and the hash depends only on the URL.
        httpPost.lock();

        return new DataRequest(httpPost);
    }

    public static DataRequest getChatsMobileIndex() {
        String url = getEndpoint(RouterAction.CHAT_INDEX);

        CachableHttpPost httpPost = new CachableHttpPost(url);
        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }
    
    /**
     * Creates suggester data request. The URL is taken from StaticDataProvider instead of RequestsRouter.
     */
    public static DataRequest suggest(final String query) {
        // The query is form-encoded into the path, spaces becoming +, so a b appends a+b to the
        // suggester root; it is also sent as the query form field.
        String url = StaticDataProvider.getInstance().getSuggesterRootUri() + URLEncoder.encode(query);
        CachableHttpPost httpPost = new CachableHttpPost(url);

        httpPost.put("query", query);

        CredentialsDecorator.decorate(httpPost);

        return new DataRequest(httpPost);
    }
}
