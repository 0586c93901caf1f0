/*
 * Common Parcelable base type for every service request and response.
 */
package com.ralrolor.mobihelp.service.messages;

import android.os.Parcelable;

public interface IServiceMessageBean extends Parcelable {
}
