/*
 * Shows the customer-service form and hands both of its buttons to CustomerServiceBridge, which
 * submits the form or opens the official-line link, with this activity passed as its context.
 */
package com.teltario.appmarket;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The customer-service screen: the form that CustomerServiceBridge reads, posts and clears.
 */
public class CustomerServiceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);

        findViewById(R.id.submitButton).setOnClickListener(v -> CustomerServiceBridge.submitCustomerServiceForm(this));
        findViewById(R.id.officialLineButton).setOnClickListener(v -> CustomerServiceBridge.openOfficialLine(this));
    }
}
