package com.ralrolor.mobihelp.config;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * An answer the jobs can't read (none, empty, not JSON) is invalid and throws nothing; the service tests
 * cover the readable answers and the codes processStatus throws for.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

  private static ApiResponse body(String text) {
    return new ApiResponse(new ByteArrayInputStream(text.getBytes(Charsets.DEFAULT_CHARSET)));
  }

  @Test
  public void noOrUnreadableAnswerIsInvalidAndPassesProcessStatus() {
    for (ApiResponse response : new ApiResponse[] {new ApiResponse(), body(""), body("<html>oops")}) {
      assertFalse(response.isValid());
      assertFalse(response.isSuccess());
      assertFalse(response.isConfigInvalid());
      response.processStatus();
    }
    // The mapper's text that is no JSON
    assertNull(new ApiResponse("not json").getJson());
  }
}
