package ru.fendelia.goodlook;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTestBase {

    @Test
    public void launcherOpensTheFirstSignInPage() throws Exception {
        launch();
        assertEquals(LoginActivity.class, activity.getClass());
        assertEquals(java.util.Arrays.asList("Sign in with Facebook", "Skip"), texts());
    }
}
