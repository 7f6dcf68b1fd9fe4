package com.syratec.ivr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.re.common.LocalHost;
import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.syratec.db.Five9DBAccessSvc;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The IVR flags as an outside host reads them (README), against db/: testdomain (tenant 1, VCC account 1) has the
 * tenant chat bit (extents.flags bit 41) but not the email bit (42); its profile Support (1) has IVR chat on.
 */
class IvrProfileManagerTest {

    private final IvrProfileManager ivr = IvrProfileManager.getInstance();

    @BeforeAll
    static void host() {
        LocalHost.initializeTenantAccess();
        Five9DBAccessSvc.getInstance().init(LocalHost.vccMain(), 2, 1);
    }

    @Test
    void tenantSettingComesFromTheVccAccountFlags() {
        IvrSetting4Tenant setting = ivr.getIvrSetting4Tenant(1L);
        assertTrue(setting.isChatEnabled());
        assertFalse(setting.isEmailEnabled());
        IvrSetting4Tenant unknown = ivr.getIvrSetting4Tenant(-42L);
        assertFalse(unknown.isChatEnabled() || unknown.isEmailEnabled());
    }

    @Test
    void aProfileChannelIsOnOnlyWhenTheTenantAndTheProfileEnableIt() throws Exception {
        IvrProfile support = ivr.getIvrProfile(1L, 1L);
        assertEquals("{tenantId:1, profileId:1, useIvr4Email:false, useIvr4Chat:true, useIvr4Case:false}", support.toString());
        assertTrue(ivr.isIvrProfileEnabled4Chat(1L, 1L));
        assertFalse(ivr.isIvrProfileEnabled4Chat(1L, 2L));    // Sales: the profile's chat flag is off
        // both profile flags on, the tenant's email bit off
        try (ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(1L, 2)) {
            db.InsertUpdate("INSERT INTO profiles (tenantId, name, enableEW4Chat, enableEW4Email) VALUES (1, ?, 1, 1)", "ivr" + System.nanoTime());
            long id = db.getLastInsertId();
            try {
                assertTrue(ivr.isIvrProfileEnabled4Chat(1L, id));
                assertFalse(ivr.isIvrProfileEnabled4Email(1L, id));
                assertFalse(ivr.isIvrProfileEnabled4Chat(2L, id));    // another tenant's profile id
            } finally {
                db.InsertUpdate("DELETE FROM profiles WHERE id = ?", id);
            }
        }
    }
}
