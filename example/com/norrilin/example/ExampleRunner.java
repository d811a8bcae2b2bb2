/*
 * Starts CloudServiceStub and launches ExampleHostActivity with the service's host and URL as
 * intent extras. It then idles the main looper every 20 ms until the host sets finished or 60
 * seconds pass. The service is stopped in finally, whether the run passes, fails or throws.
 */
package com.norrilin.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norrilin.stubserver.CloudServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host activity under Robolectric against the stand-in cloud service, and the
 * main looper, where the SDK's answers arrive, until the example has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        CloudServiceStub service = new CloudServiceStub();
        try {
            Intent intent = new Intent()
                    .putExtra(ExampleHostActivity.EXTRA_CLOUD_URL, service.host())
                    .putExtra(ExampleHostActivity.EXTRA_SERVICE_URL, service.url());
            ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
            // Each idle delivers the SDK answers queued so far. Their listener calls run the
            // host's next job, which queues more answers for later rounds.
            for (long end = System.currentTimeMillis() + 60000; !host.finished && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A timeout leaves finished false, and this assertion is what reports it.
            assertTrue("the example host did not finish", host.finished);
        } finally {
            service.stop();
        }
    }
}
