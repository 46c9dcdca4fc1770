/*
 * Checks that MainActivity binds its views on setup and clears some fields on destroy, that
 * HashUtils gives lower-case hex digests, and that TaskExecutor runs work on another thread.
 */
package com.galrovel.zplayads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void appStartsWithMainScreenBoundThenUnbound() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = controller.get();
    assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    View[] bound = {a.info, a.textContainer, a.textView, a.mLoadingContainer, a.mLoadingInfo,
        a.mFragmentContainer, a.mTopTextView, a.mCopyrightText};
    // Parallel to bound: the view at each index must be the one found under the id at the same
    // index.
    int[] ids = {R.id.text, R.id.text_container, R.id.am_textView, R.id.am_loadingContainer,
        R.id.am_loadingInfo, R.id.fl_my_container, R.id.am_topTextView, R.id.copyright};
    for (int i = 0; i < ids.length; i++) {
      assertNotNull(bound[i]);
      assertSame(a.findViewById(ids[i]), bound[i]);
    }
    controller.pause().stop().destroy();
    // Only info and mCopyrightText are checked to be null after destroy; the other fields are not
    // asserted.
    assertNull(a.info);
    assertNull(a.mCopyrightText);
  }

  @Test
  public void md5IsLowerHexAndEmptyForNoInput() {
    assertEquals("5d41402abc4b2a76b9719d911017c592", HashUtils.md5("hello"));
    // The short form is the middle 16 characters of the full digest, positions 8 to 23.
    assertEquals("bc4b2a76b9719d91", HashUtils.md5Short("hello"));
    assertEquals("", HashUtils.md5(""));
    assertEquals("", HashUtils.md5(null));
    assertEquals("", HashUtils.md5Short(""));
  }

  @Test
  public void taskExecutorRunsOffTheCallingThread() throws Exception {
    // A one-element array lets the lambda record the thread, since the locals it captures must be
    // effectively final.
    final Thread[] ran = new Thread[1];
    final CountDownLatch done = new CountDownLatch(1);
    TaskExecutor.getInstance().execute(() -> {
      ran[0] = Thread.currentThread();
      done.countDown();
    });
    // Times out after five seconds, so a task that never runs fails the test instead of hanging
    // it.
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertNotSame(Thread.currentThread(), ran[0]);
  }
}
