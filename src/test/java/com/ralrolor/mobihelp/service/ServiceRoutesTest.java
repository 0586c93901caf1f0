/*
 * Enqueues requests through MessageStore as the public Mobihelp calls would, drains them with
 * TestHost.runServices, and then reads the shared SessionManager and AppConfig state to check that
 * each handler ran. Custom data, a breadcrumb and the user's name and email are set first. Three
 * ClearDataRequests follow, and the asserts after each one show what it empties and what it leaves
 * alone, so the clear blocks must stay in this order.
 */
package com.ralrolor.mobihelp.service;

import android.app.Application;

import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.SessionManager;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.SetUserIdRequest;
import com.ralrolor.mobihelp.service.request.UserInfoRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Requests built as Mobihelp's public calls build them travel through MessageStore and
 * MobihelpService to their handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRoutesTest {

  @Test
  public void requestsReachTheirHandlers() throws Exception {
    Application app = TestHost.app();
    SessionManager session = SessionManager.getInstance(app);
    // Both clears run before anything is enqueued, so the breadcrumb at index 0 and the length
    // checks below see only this test's entries.
    session.clearBreadcrumbs(); // the singleton holds what earlier tests left
    session.clearCustomData(null);
    // Mobihelp.addCustomData, leaveBreadCrumb, setUserFullName, setUserEmail
    AddCustomDataRequest customData = new AddCustomDataRequest();
    customData.setKey("plan");
    customData.setValue("gold");
    customData.setSensitive(false);
    MessageStore.enqueue(app, customData);
    // The value of this SetUserIdRequest is asserted below as the first breadcrumb's crumbText.
    SetUserIdRequest crumb = new SetUserIdRequest();
    crumb.setValue("opened settings");
    MessageStore.enqueue(app, crumb);
    UserInfoRequest name = new UserInfoRequest();
    name.setName("Ann Lee");
    MessageStore.enqueue(app, name);
    UserInfoRequest email = new UserInfoRequest();
    email.setEmail("ann@example.com");
    MessageStore.enqueue(app, email);
    // The test expects 4 from runServices, as many as the requests enqueued above, before any
    // state is read.
    assertEquals(4, TestHost.runServices());

    assertEquals("gold", session.getCustomDataJson().getString("plan"));
    assertEquals("opened settings",
        session.getBreadcrumbs().getJSONObject(0).getString("crumbText"));
    // A new AppConfig is built for each read, so the name has to reach it through state kept for
    // app rather than through one shared instance.
    assertEquals("Ann Lee", new AppConfig(app).getUserName());
    assertEquals("ann@example.com", new AppConfig(app).getUserEmail());

    // Mobihelp.clearBreadCrumbs
    MessageStore.enqueue(app, clear(201));
    TestHost.runServices();
    // Code 201 empties the breadcrumbs, and the next line shows the custom data survives it.
    assertEquals(0, session.getBreadcrumbs().length());
    assertEquals("gold", session.getCustomDataJson().getString("plan"));

    // Mobihelp.clearCustomData
    MessageStore.enqueue(app, clear(202));
    TestHost.runServices();
    // Code 202 empties the custom data, while the user name set earlier is still there.
    assertEquals(0, session.getCustomDataJson().length());
    assertEquals("Ann Lee", new AppConfig(app).getUserName());

    // Mobihelp.clearUserData sets no code: 200 is the default
    MessageStore.enqueue(app, new ClearDataRequest());
    TestHost.runServices();
    // With the default code, the name and email read back as empty strings, not null.
    assertEquals("", new AppConfig(app).getUserName());
    assertEquals("", new AppConfig(app).getUserEmail());
  }

  private static ClearDataRequest clear(int code) {
    ClearDataRequest request = new ClearDataRequest();
    request.setType(code);
    return request;
  }
}
