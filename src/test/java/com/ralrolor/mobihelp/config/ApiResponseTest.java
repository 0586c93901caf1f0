package com.ralrolor.mobihelp.config;

import com.ralrolor.mobihelp.exception.MobihelpException;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * What the jobs decide on: validity, the error predicates and the codes processStatus throws for.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

  private static ApiResponse body(String text) {
    return new ApiResponse(new ByteArrayInputStream(text.getBytes(Charsets.DEFAULT_CHARSET)));
  }

  private static ServerErrorCode thrownCode(ApiResponse response) {
    try {
      response.processStatus();
    } catch (MobihelpException e) {
      return e.getErrorCode();
    }
    fail("processStatus did not throw");
    return null;
  }

  @Test
  public void noOrUnreadableAnswerIsInvalidAndPassesProcessStatus() {
    for (ApiResponse response : new ApiResponse[] {new ApiResponse(), body(""), body("<html>oops")}) {
      assertFalse(response.isValid());
      assertFalse(response.isSuccess());
      assertFalse(response.isConfigInvalid());
      response.processStatus();
    }
  }

  @Test
  public void successObjectAndArray() {
    ApiResponse object = body("{\"success\": true, \"ticket\": {\"helpdesk_ticket\": {\"display_id\": 3}}}");
    object.parse();
    assertTrue(object.isValid() && object.isObject() && object.isSuccess());
    assertFalse(object.hasError());
    assertNull(object.getJsonArray());
    assertEquals(3, object.getJsonObject().optJSONObject("ticket").optJSONObject("helpdesk_ticket").optInt("display_id"));
    object.processStatus();

    ApiResponse array = body("[{\"helpdesk_ticket\": {}}]");
    assertTrue(array.isArray() && array.isSuccess());
    assertNull(array.getJsonObject());
    assertEquals(1, array.getJsonArray().length());
    array.processStatus();
  }

  @Test
  public void statusCodesMapToServerErrors() {
    ApiResponse suspended = body("{\"success\": false, \"status_code\": 20}");
    assertTrue(suspended.isValid() && suspended.hasError());
    assertFalse(suspended.isSuccess() || suspended.isConfigInvalid());
    assertEquals(ServerErrorCode.ACCOUNT_SUSPENDED, thrownCode(suspended));
    assertEquals(ServerErrorCode.APP_DELETED, thrownCode(body("{\"success\": false, \"status_code\": 30}")));

    ApiResponse invalid = body("{\"success\": false, \"status_code\": 50}");
    assertTrue(invalid.isConfigInvalid());
    assertEquals(ServerErrorCode.INVALID_APP_CREDENTIALS, thrownCode(invalid));

    ApiResponse other = body("{\"success\": false, \"errors\": {\"message\": \"no such ticket\"}}");
    assertTrue(other.hasError());
    other.processStatus();
  }

  @Test
  public void textIsParsedForTheMapper() {
    assertEquals(5, new ApiResponse("{\"SetUserIdRequest\": {\"n\": 5}}").getJson()
        .optJSONObject("SetUserIdRequest").optInt("n"));
    assertNull(new ApiResponse("not json").getJson());
  }
}
