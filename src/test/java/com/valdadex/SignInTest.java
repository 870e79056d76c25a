package com.valdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends SessionTestBase {

    @Test
    public void firstEmployeeOfNewCompanyBecomesAdmin() {
        signInNewAdmin();
        assertEquals(BayunCore.BayunEmployeeStatusAdmin, BayunCore.employeeStatus());
        assertTrue(BayunCore.isEmployeeActive());
    }
}
