/*
 * Checks how ApiResponse treats the body it reads. A missing, empty or non-JSON body makes it
 * invalid without throwing. A JSON body with decimal, whole and exponent numbers is parsed into a
 * JSON object whose values keep their kinds.
 */
package com.ralrolor.mobihelp.config;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An answer the jobs can't read (none, empty, not JSON) is invalid and throws nothing; the service tests
 * cover the readable answers and the codes processStatus throws for.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponseTest {

  /**
   * Builds a response from a stream of the text's bytes in Charsets.DEFAULT_CHARSET, so the stream
   * constructor reads and parses the body itself.
   */
  private static ApiResponse body(String text) {
    return new ApiResponse(new ByteArrayInputStream(text.getBytes(Charsets.DEFAULT_CHARSET)));
  }

  @Test
  public void noOrUnreadableAnswerIsInvalidAndPassesProcessStatus() {
    // The no-argument response, an empty body and an HTML fragment must each fail all three
    // checks. processStatus is then called on each, and the test fails if it throws.
    for (ApiResponse response : new ApiResponse[] {new ApiResponse(), body(""), body("<html>oops")}) {
      assertFalse(response.isValid());
      assertFalse(response.isSuccess());
      assertFalse(response.isConfigInvalid());
      response.processStatus();
    }
    // The mapper's text that is no JSON
    assertNull(new ApiResponse("not json").getJson());
  }

  @Test
  public void answerWithFractionalNumbersIsRead() throws Exception {
    ApiResponse response = body("{\"price\": 4.99, \"count\": 3, \"items\": [1.5e2, 2]}");
    assertTrue(response.isSuccess());
    assertEquals(4.99, response.getJsonObject().getDouble("price"), 0);
    // The whole number 3 comes back as a Long, and 1.5e2 is written back as 150, so the array's
    // text is [150,2].
    assertEquals(Long.valueOf(3), response.getJsonObject().get("count"));
    assertEquals("[150,2]", response.getJsonObject().getJSONArray("items").toString());
  }
}
