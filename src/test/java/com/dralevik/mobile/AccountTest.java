package com.dralevik.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest extends AppTest {
    @Test public void travelAgentSignsInWithEmailAndPassword() {
        signIn("https://www.dralevik.com/travel-agent/", "meera@keralatrips.example", PASSWORD);
        assertTrue(texts().toString(), texts().contains("Kerala Trips & Tours"));
        assertTrue(texts().contains("Book for a customer"));
    }

    @Test public void wrongPasswordIsRefused() {
        signIn("https://www.dralevik.com/travel-agent/", "+91 98470 12345", "not-the-password");
        assertTrue(texts().toString(), texts().contains("That email or mobile number and password don't match an account."));
    }
}
