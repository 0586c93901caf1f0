/*
 * Checks the user's email and name and saves them to the app config. Each field is checked and
 * saved on its own, so a bad email does not stop a valid name from being saved.
 */
package com.ralrolor.mobihelp.service.action;

import android.util.Patterns;

import com.ralrolor.mobihelp.config.AppConfig;
import com.ralrolor.mobihelp.config.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.UserInfoRequest;

import java.util.regex.Matcher;

public class UserInfoSaveAction extends BaseHandler {

	
    @Override
    public void initialize() {

    }

    @Override
    public void handle(ServiceRequest request) {

        AppConfig appConfig = new AppConfig(context);
        UserInfoRequest req = (UserInfoRequest) request;
        String name = req.getName();
        String emailId = req.getEmail();

        // The email is trimmed before matching and saving; a null, blank or non-matching value
        // keeps the stored email and only logs a debug line.
        if(emailId !=null && !emailId.trim().isEmpty()){
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(emailId.trim());
        if (m.matches()) {
        	appConfig.setUserEmail(emailId.trim());
        } else {
            MobihelpUtils.logDebug("Invalid email not saved");
        }

        } else {
        	MobihelpUtils.logDebug("Invalid email not saved");
        }

        // A null or blank name leaves the stored name unchanged; any other name is saved trimmed.
        if(name !=null && !name.trim().isEmpty()){
        	appConfig.setUserName(name.trim());
        } else {
            MobihelpUtils.logDebug("Invalid name not saved");
        }
    }
}
