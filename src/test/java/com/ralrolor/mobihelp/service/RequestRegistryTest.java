package com.ralrolor.mobihelp.service;

import android.content.Intent;

import com.ralrolor.mobihelp.TestHost;
import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.serialization.JsonGetter;
import com.ralrolor.mobihelp.serialization.JsonSetter;
import com.ralrolor.mobihelp.service.action.BaseHandler;
import com.ralrolor.mobihelp.service.message.ArticleVotedResult;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.store.MessageStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Every request class the handler map names survives the trip through MessageStore's JSON with
 * all its properties, and comes back as the class its handler is keyed on.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestRegistryTest {

  @Test
  public void everyMappedRequestRoundTripsAndFindsItsHandler() throws Exception {
    Field field = BaseHandler.class.getDeclaredField("handlerMap");
    field.setAccessible(true);
    Map<?, ?> handlerMap = (Map<?, ?>) field.get(null);
    assertEquals(16, handlerMap.size());
    for (Map.Entry<?, ?> entry : handlerMap.entrySet()) {
      ServiceRequest request = (ServiceRequest) Class.forName((String) entry.getKey()).newInstance();
      fill(request);
      String json = MessageStore.toJsonString(request);
      assertNotNull(entry.getKey().toString(), json);
      Object copy = MessageStore.getObject(json);
      assertSame(request.getClass(), copy.getClass());
      assertSameProperties(request, copy);
      Object handler = BaseHandler.create(TestHost.app(), new Intent(), (ServiceRequest) copy,
          new AppConfig(TestHost.app()));
      assertSame(entry.getValue(), handler.getClass());
    }
  }

  @Test
  public void resultEnvelopeRoundTripsThroughAnExtra() throws Exception {
    ArticleVotedResult result = new ArticleVotedResult();
    result.setStatus(0);
    result.setMessage("Sent Sucessfully");
    result.setData(new JSONObject().put("ticket_id", 12));
    Intent intent = new Intent();
    MessageStore.putExtra(intent, "MobihelpServiceResult", result);
    ArticleVotedResult copy = (ArticleVotedResult) MessageStore.getObject(
        intent.getStringExtra("MobihelpServiceResult"));
    assertTrue(copy.isVoted());
    assertEquals("Sent Sucessfully", copy.getMessage());
    assertEquals(12, copy.getData().getInt("ticket_id"));
  }

  /** Sets each JSON property to a value other than its default. */
  private static void fill(Object request) throws Exception {
    for (Method setter : request.getClass().getDeclaredMethods()) {
      if (setter.isAnnotationPresent(JsonSetter.class)) {
        Class<?> type = setter.getParameterTypes()[0];
        Object value = type == boolean.class ? Boolean.TRUE
            : type == int.class ? Integer.valueOf(7)
            : type == long.class ? Long.valueOf(9L)
            : "{\"k\":\"v\"}"; // a String that is also JSON text, for the JSONObject payloads
        setter.invoke(request, value);
      }
    }
  }

  private static void assertSameProperties(Object expected, Object actual) throws Exception {
    for (Method getter : expected.getClass().getDeclaredMethods()) {
      if (getter.isAnnotationPresent(JsonGetter.class)) {
        assertEquals(expected.getClass().getSimpleName() + "." + getter.getName(),
            getter.invoke(expected), getter.invoke(actual));
      }
    }
  }
}
