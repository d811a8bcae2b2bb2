/*
 * Runs every SDK web job in turn from one activity. onCreate starts the SDK with a licence check
 * and queues the remaining jobs as Runnables. Each job runs only when a listener callback calls
 * next(). Only validateLicenseKeyCompleted, didFailWithError and processImageServiceCompleted
 * advance the queue, so each queued job must end in exactly one of them or the chain stops there.
 * The last job's connect answers never advance anything. Either delete callback sets finished, and
 * that flag is all ExampleRunner waits for.
 */
package com.norrilin.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.norrilin.mobilesdk.Card;
import com.norrilin.mobilesdk.ConnectWebserviceListener;
import com.norrilin.mobilesdk.LicenseDetails;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinErrorListener;
import com.norrilin.mobilesdk.ProcessImageRequestOptions;
import com.norrilin.mobilesdk.WebServiceListener;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * An example host app. It starts the SDK with the cloud service's address and a licence key, sets
 * the listeners, then calls the SDK's jobs one after the other, each once the one before has
 * answered, and reports what the listeners receive.
 */
public class ExampleHostActivity extends Activity
        implements WebServiceListener, NorrilinErrorListener, ConnectWebserviceListener {

    /** The cloud service's host, and the base URL of its subscription and document services. */
    public static final String EXTRA_CLOUD_URL = "cloudUrl", EXTRA_SERVICE_URL = "serviceUrl";

    /** True once the last job has answered. */
    public boolean finished;

    /**
     * Assigned once, from the licensing getInstance in onCreate, and used by every job. The
     * credential getInstance in the fifth job returns an instance that is never stored here.
     */
    private NorrilinAndroidMobileSDKController sdk;
    /**
     * First in, first out. next() on an empty queue does nothing, so answers that arrive after the
     * last job are only reported.
     */
    private final Queue<Runnable> jobs = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both come from the extras ExampleRunner puts on the intent: the service's host and its
        // base URL.
        String cloudUrl = getIntent().getStringExtra(EXTRA_CLOUD_URL);
        String serviceUrl = getIntent().getStringExtra(EXTRA_SERVICE_URL);
        // Card and face photos, as the SDK's camera screens hand them to a CardCroppingListener.
        Bitmap front = Bitmap.createBitmap(1012, 638, Bitmap.Config.ARGB_8888);
        Bitmap face = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);

        // The licence check starts the SDK; its answer comes to the listeners set just after.
        report("getInstance(activity, \"" + cloudUrl + "\", \"EXAMPLE-LICENSE-KEY\")");
        sdk = NorrilinAndroidMobileSDKController.getInstance(this, cloudUrl, "EXAMPLE-LICENSE-KEY");
        sdk.setWebServiceListener(this);
        sdk.setNorrilinErrorListener(this);
        sdk.setConnectWebServiceListener(this);

        // A host app would stop at a refused licence; the example carries on to show every job.
        jobs.add(() -> process(front, null, 0, "driver's licence"));
        jobs.add(() -> process(front, null, 1, "medical card"));
        jobs.add(() -> process(front, null, 2, "passport"));
        jobs.add(() -> process(face, front, 3, "facial match"));
        jobs.add(() -> {
            report("getInstance(activity, \"example-user\", \"example-password\", \"\", \"" + serviceUrl + "\")");
            NorrilinAndroidMobileSDKController.getInstance(this, "example-user", "example-password", "", serviceUrl);
        });
        jobs.add(() -> {
            ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
            report("callProcessImageConnectServices: driver's licence");
            // The same card bitmap goes in as both front and back. The delete is sent right away,
            // without waiting for the processing answer.
            sdk.callProcessImageConnectServices(front, front, null, this, options);
            report("deleteInstanceConnectServices(activity, \"example-document\")");
            sdk.deleteInstanceConnectServices(this, "example-document");
        });
    }

    /**
     * Each call builds its own options object and sets only the card type. For example, cardType 3
     * sends the face photo as front and the card as back.
     */
    private void process(Bitmap front, Bitmap back, int cardType, String name) {
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        options.norrilinCardType = cardType;
        report("callProcessImageServices: " + name);
        sdk.callProcessImageServices(front, back, null, this, options);
    }

    /**
     * Called only from listener callbacks, so one answer starts at most one job.
     */
    private void next() {
        Runnable job = jobs.poll();
        if (job != null) {
            job.run();
        }
    }

    private void report(String line) {
        System.out.println("[example host] " + line);
    }

    @Override
    public void validateLicenseKeyCompleted(LicenseDetails details) {
        report("  validateLicenseKeyCompleted: " + details.getCompanyName());
        next();
    }

    @Override
    public void didFailWithError(int code, String message) {
        report("  didFailWithError(" + code + ", \"" + message + "\")");
        next();
    }

    /**
     * card is whatever Card subclass the SDK built, so the report shows its simple class name.
     */
    @Override
    public void processImageServiceCompleted(Card card) {
        report("  processImageServiceCompleted: " + card.getClass().getSimpleName() + (card.isEmpty() ? ", empty" : ""));
        next();
    }

    /**
     * Only reported. The delete was already sent in the same job, so nothing is waiting on this
     * answer.
     */
    @Override
    public void processImageConnectServiceCompleted(String resultString) {
        report("  processImageConnectServiceCompleted: " + resultString);
    }

    @Override
    public void processImageConnectServiceFailed(int code, String message) {
        report("  processImageConnectServiceFailed(" + code + ", \"" + message + "\")");
    }

    @Override
    public void deleteImageConnectServiceCompleted(String resultString) {
        report("  deleteImageConnectServiceCompleted: " + resultString);
        // Success and failure both end the example, since the runner checks only this flag.
        finished = true;
    }

    @Override
    public void deleteImageConnectServiceFailed(int code, String message) {
        report("  deleteImageConnectServiceFailed(" + code + ", \"" + message + "\")");
        finished = true;
    }
}
