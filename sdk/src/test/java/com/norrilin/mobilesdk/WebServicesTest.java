/*
 * Runs the SDK's web jobs as a host app does and records each listener callback as one string in
 * received, so a test can assert the whole sequence. Three back ends are used: CloudServiceStub
 * for licence and card services, a loopback HttpServer from documentService for the subscription
 * and document chain, and direct calls to handleProcessImageResult with hand-built replies.
 * Asynchronous jobs answer on the main looper, so await and the idle loops pump it until enough
 * callbacks arrive or 30 seconds pass. Each test ends by stopping the service and calling cleanup
 * on the controller.
 */
package com.norrilin.mobilesdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.norrilin.stubserver.CloudServiceStub;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's web jobs, called as a host app calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest implements WebServiceListener, NorrilinErrorListener, ConnectWebserviceListener {

    /**
     * What the document service returns for any GET; the connect listener receives it unchanged,
     * so it appears verbatim in received.
     */
    private static final String DOCUMENT = "{\"InstanceId\":\"doc-1\",\"Result\":1}";

    /**
     * One entry per listener call, in the formats set by the callbacks at the end of the class.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * The last card from processImageServiceCompleted, which process() returns.
     */
    private Card card;
    private LicenseDetails details;
    private Activity activity;
    private NorrilinAndroidMobileSDKController sdk;
    private CloudServiceStub service;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = new CloudServiceStub(); // once Robolectric has set up the TLS provider
    }

    @After
    public void tearDown() {
        service.stop();
        NorrilinAndroidMobileSDKController.cleanup();
    }

    @Test
    public void licenceAndCardProcessingAreRefusedByTheService() throws Exception {
        // With the licence-key form of getInstance, validation starts by itself and is the first
        // refusal.
        listen(NorrilinAndroidMobileSDKController.getInstance(activity, service.host(), "ANY-LICENSE-KEY"));
        await(1);
        // Passes a null back image and a null barcode; the card job then meets the same refused
        // key.
        sdk.callProcessImageServices(image(), null, null, activity, ProcessImageRequestOptions.getInstance());
        await(2);
        // The same refusal arrives with code 9 from validation and code 1 from card processing.
        assertEquals(List.of("9 Invalid License Key", "1 Invalid License Key"), received);
    }

    @Test
    public void subscriptionIsRefusedByTheService() throws Exception {
        // The subscription form with an empty subscription id; the service's refusal arrives as
        // code 1.
        listen(NorrilinAndroidMobileSDKController.getInstance(activity, "user", "password", "", service.url()));
        await(1);
        assertEquals(List.of("1 Unable to authentication subscription"), received);
    }

    @Test
    public void licensedDetailsValidateTheSdk() throws Exception {
        listen(NorrilinAndroidMobileSDKController.getInstance(activity));
        // No network here: the licensed reply goes straight to the controller, which validates
        // before feed returns, so no await is needed.
        LicensedReply.feed(sdk, false, true);
        assertEquals(List.of("validated"), received);
        assertTrue(sdk.isSDKValidated());
        // The company name and the passport-process count come from the fed reply.
        assertEquals("Example Co 4", details.getCompanyName() + " " + details.getPassportProcesses());
    }

    @Test
    public void licensedRepliesBecomeCards() throws Exception {
        listen(NorrilinAndroidMobileSDKController.getInstance(activity));
        // Card type 0 yields a DriversLicenseCard, with NameFirst, NameLast and Id mapped onto it.
        DriversLicenseCard licence = (DriversLicenseCard) process(0, "NameFirst:'ANNA',NameLast:'SMITH',Id:'D123'");
        assertEquals("ANNA SMITH D123", licence.getNameFirst() + " " + licence.getNameLast() + " " + licence.getLicenceID());
        assertFalse(licence.getIsBarcodeRead() || licence.getIsIDVerified() || licence.getIsOcrRead()); // flags not in the reply

        StringBuilder fields = new StringBuilder("ListAddress:[{City:'Salem'}],ListTelephone:[],ListEmail:[],ListWeb:[],ListPlanCode:[]");
        // Each key's value is the key in upper case, so FirstName gets FIRSTNAME, and a getter
        // that returns the wrong field shows the wrong word.
        for (String key : ("CopayEr CopayOv CopaySp CopayUc Coverage ContractCode DateOfBirth Deductible EffectiveDate "
                + "Employer ExpirationDate FirstName GroupName GroupNumber IssuerNumber LastName MemberId MemberName "
                + "MiddleName NamePrefix NameSuffix Other PayerId PlanAdmin PlanProvider PlanType RxBin RxGroup RxId "
                + "RxPcn TransactionId").split(" ")) {
            fields.append(',').append(key).append(":'").append(key.toUpperCase()).append('\'');
        }
        MedicalCard medical = (MedicalCard) process(1, fields.toString());
        // City comes from the first entry of ListAddress.
        assertEquals("FIRSTNAME MEMBERID Salem", medical.getFirstName() + " " + medical.getMemberId() + " " + medical.getCity());
        // a reply without the optional fields and lists keeps the fields it has
        medical = (MedicalCard) process(1, "FirstName:'ANNA',MemberId:'M1',ListAddress:[{City:'Salem'}]");
        // Employer is absent from this reply and stays null.
        assertEquals("ANNA M1 Salem null", medical.getFirstName() + " " + medical.getMemberId() + " " + medical.getCity() + " " + medical.getEmployer());

        PassportCard passport = (PassportCard) process(2, "NameFirst:'JOHN',PassportNumber:'X123',Nationality:'USA'");
        assertEquals("JOHN X123 USA", passport.getNameFirst() + " " + passport.getPassportNumber() + " " + passport.getNationality());

        FacialData face = (FacialData) process(3, "FacialMatch:true,TransactionId:'t1',FacialMatchConfidenceRating:'96'");
        assertEquals("true 96 t1", face.getFacialMatch() + " " + face.getFacialMatchConfidenceRating() + " " + face.getTransactionId());
        // One completion per process call, so MedicalCard appears twice.
        assertEquals(List.of("DriversLicenseCard", "MedicalCard", "MedicalCard", "PassportCard", "FacialData"), received);
    }

    @Test
    public void errorCodesOfTheServiceReachTheErrorListener() throws Exception {
        listen(NorrilinAndroidMobileSDKController.getInstance(activity));
        // Each reply overrides one success code of process()'s base reply, and that field picks
        // the code passed on: ResponseCodeProcState -1, for example, gives 2, with its description
        // as the message.
        process(0, "ResponseCodeAutoDetectState:'-1',ResponseCodeAutoDetectStateDesc:'no state'");
        process(0, "ResponseCodeProcState:'-1',ResponseCodeProcStateDesc:'unreadable'");
        process(0, "ResponseCodeAuthorization:'-1',ResponseMessageAuthorization:'refused'");
        process(0, "WebResponseCode:'0',WebResponseDescription:'down'");
        // With status 5 the status becomes the code and the raw text the message.
        sdk.handleProcessImageResult("NorrilinErrorTimedOut", 5);
        assertEquals(List.of("6 no state", "2 unreadable", "1 refused", "7 down", "5 NorrilinErrorTimedOut"), received);
    }

    @Test
    public void subscribedAccountValidatesThenProcessesAndDeletesADocument() throws Exception {
        // A 201 for the barcode post, so the whole chain succeeds.
        HttpServer server = documentService(201, new CopyOnWriteArrayList<>());
        try {
            // Subscription id sub-1 matches the active entry that documentService lists.
            listen(NorrilinAndroidMobileSDKController.getInstance(activity, "user", "password", "sub-1", url(server)));
            await(1);
            assertTrue(sdk.isSDKValidated());
            // Front, back and barcode text; the body of the document GET reaches
            // processImageConnectServiceCompleted as it is.
            sdk.callProcessImageConnectServices(image(), image(), "@ANSI 636000", activity, ProcessImageRequestOptions.getInstance());
            await(2);
            // Deletes by the instance id the service issued for the document.
            sdk.deleteInstanceConnectServices(activity, "doc-1");
            await(3);
            assertEquals(List.of("validated", DOCUMENT, "deleted doc-1"), received);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedBarcodeStopsTheDocumentChain() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // The /Data barcode post gets 400.
        HttpServer server = documentService(400, requests);
        try {
            listen(NorrilinAndroidMobileSDKController.getInstance(activity, "user", "password", "sub-1", url(server)));
            await(1);
            sdk.callProcessImageConnectServices(image(), image(), "@ANSI 636000", activity, ProcessImageRequestOptions.getInstance());
            // the instance, both images and the barcode are posted; the chain then stops at the refused barcode
            for (long end = System.currentTimeMillis() + 30000; requests.size() < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Then about one more second of idling, so that a request or callback after the fifth
            // would be caught.
            for (int i = 0; i < 50; i++, Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(5, requests.size());
            // Neither a completion nor a failure callback follows the refused barcode.
            assertEquals(List.of("validated"), received);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void documentWithoutAFrontImageIsNotStarted() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = documentService(201, requests);
        try {
            listen(NorrilinAndroidMobileSDKController.getInstance(activity, "user", "password", "sub-1", url(server)));
            await(1);
            // Passes a null front image and a null barcode.
            sdk.callProcessImageConnectServices(null, image(), null, activity, ProcessImageRequestOptions.getInstance());
            for (int i = 0; i < 50; i++, Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Refused with code 2 before any document request.
            assertEquals(List.of("validated", "2 Failed to process card because a front image was not provided."), received);
            // Only the subscription check reached the server.
            assertEquals(List.of("GET /subscriptions"), requests);
        } finally {
            server.stop(0);
        }
    }

    /** The subscription and document services as they answer a subscribed account; the barcode post gets barcodeStatus. */
    private static HttpServer documentService(int barcodeStatus, List<String> requests) throws IOException {
        // Binds loopback on port 0 so the system picks a free port, which url() reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drains the request body before replying.
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            requests.add(method + " " + path);
            // /subscriptions lists sub-1 as active, /Document/Instance returns the new id as a
            // JSON string, other GETs return DOCUMENT, and everything else gets an empty body.
            byte[] body = (path.equals("/subscriptions") ? "[{\"Id\":\"sub-1\",\"IsActive\":true}]"
                    : path.equals("/Document/Instance") ? "\"doc-1\""
                    : method.equals("GET") ? DOCUMENT : "").getBytes(UTF_8);
            // Barcode posts to a path ending in /Data get barcodeStatus, other posts get 201 and
            // the rest 200; -1 tells HttpServer there is no body, since 0 would mean chunked.
            exchange.sendResponseHeaders(path.endsWith("/Data") ? barcodeStatus : method.equals("POST") ? 201 : 200,
                    body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The port is read from the bound server because it was created on port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void listen(NorrilinAndroidMobileSDKController controller) {
        sdk = controller;
        // The test implements all three listeners, so every callback lands in received.
        sdk.setWebServiceListener(this);
        sdk.setNorrilinErrorListener(this);
        sdk.setConnectWebServiceListener(this);
    }

    /** The SDK's tasks answer on the main looper: run it until the listeners have had count calls. */
    private void await(int count) throws InterruptedException {
        // Returns quietly on timeout; the assertion that follows reports the shortfall.
        for (long end = System.currentTimeMillis() + 30000; received.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Feeds the controller's handler the service's reply to a licensed account for this card type. */
    private Card process(int cardType, String fields) throws Exception {
        // A reply of success codes with the given fields merged over it key by key, so a single
        // field can turn it into an error; org.json accepts the unquoted keys and single quotes.
        JSONObject reply = new JSONObject("{ResponseCodeAuthorization:'0',WebResponseCode:'1',ResponseCodeAutoDetectState:'0',"
                + "ResponseCodeProcState:'0',ResponseCodeProcMedicalCard:'0',ResponseCodeProcPassport:'0'}");
        JSONObject more = new JSONObject("{" + fields + "}");
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, more.get(key));
        }
        // cardType picks the class the reply is parsed into, matching the casts at the call sites.
        sdk.cardType = cardType;
        sdk.handleProcessImageResult(reply.toString(), 200);
        // card is never cleared, so after an error reply this is the previous card or null; the
        // error-code test ignores it.
        return card;
    }

    private static Bitmap image() {
        return Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void didFailWithError(int code, String message) {
        received.add(code + " " + message);
    }

    @Override
    public void validateLicenseKeyCompleted(LicenseDetails licenseDetails) {
        details = licenseDetails;
        received.add("validated");
    }

    @Override
    public void processImageServiceCompleted(Card processed) {
        card = processed;
        received.add(processed.getClass().getSimpleName());
    }

    @Override
    public void processImageConnectServiceCompleted(String result) {
        received.add(result);
    }

    @Override
    public void processImageConnectServiceFailed(int code, String message) {
        received.add("failed " + code + " " + message);
    }

    @Override
    public void deleteImageConnectServiceCompleted(String instanceId) {
        received.add("deleted " + instanceId);
    }

    @Override
    public void deleteImageConnectServiceFailed(int code, String message) {
        received.add("delete failed " + code + " " + message);
    }
}
