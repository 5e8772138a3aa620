/*
 * Checks the helper that turns station requests into service starts and hands the answers to
 * observers, on a device already logged in. Two identical requests in flight must share a single
 * service start, and both observers must get the same stations, signed with the account's token.
 * The facade test checks that a second start for a tag already in flight is not performed again.
 * It also checks that a request which failed while its screen was paused is asked again on the
 * next start.
 */
package com.selvara.essencemotards.gasprice.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;
import com.selvara.essencemotards.DeviceTest;
import com.selvara.essencemotards.account.LoginController;
import com.selvara.essencemotards.account.model.EssenceMotardsAccount;
import com.selvara.essencemotards.gasprice.model.GasStation;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;

/**
 * Station data through the helper, on a logged-in device that runs the service the helper starts,
 * against the app's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GasStationServiceHelperTest extends DeviceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final GasStationServiceHelper helper = GasStationServiceHelper.getInstance();
    private final Location bellecour = new Location("test");
    private String token;

    /**
     * Keeps the answer it gets; it loads objects through its own context.
     */
    private class Observer implements GasStationServiceHelper.ServiceHelperObserver {
        /**
         * Each observer has its own context, so the stations it receives are loaded apart from the
         * other observer's.
         */
        private final ManagedObjectContext moc = new ManagedObjectContext(application, DataModelManager.getInstance().getDataModel("essence", application));
        /**
         * Stays null until a result arrives, so stationNames fails if none came.
         */
        private Boolean status = null;
        private Object result = null;

        @Override
        public void onReceiveResult(String requestKey, boolean status, Object userInfo) {
            this.status = status;
            this.result = userInfo;
        }

        @Override
        public ManagedObjectContext getManagedObjectContext() {
            return moc;
        }

        /**
         * The names of the stations received, once the device ran the service.
         */
        List<String> stationNames() {
            // Runs the service first, then asserts success before treating the result as a
            // collection of GasStation.
            device.settle();
            assertEquals(true, status);
            List<String> names = new ArrayList<String>();
            for (Object station : (Collection<?>) result) {
                names.add(((GasStation) station).getName());
            }
            return names;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The login must have finished and stored a token before the helper's requests run, and
        // the token read here is what the server must see.
        new LoginController(application).login();
        device.settle();
        token = AccountStore.get(application).getUserData(EssenceMotardsAccount.getOauthUserAccount(application).getAccount(),
                OauthUserAccount.ACCOUNT_USER_DATA_TOKEN);
        bellecour.setLatitude(45.7578);
        bellecour.setLongitude(4.8320);
    }

    @Test
    public void twoIdenticalRequestsInFlightStartTheServiceOnceAndBothObserversGetTheAnswer() throws Exception {
        Observer first = new Observer();
        Observer second = new Observer();
        helper.addObserver(first, helper.listNearGasStations(bellecour));
        helper.addObserver(second, helper.listNearGasStations(bellecour));
        // Both requests were added before anything ran, yet only one intent started the service.
        List<Intent> started = shadowOf(application).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(GasStationService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(31, first.stationNames().size());
        // The second observer must see the same names as the first.
        assertEquals(first.stationNames(), second.stationNames());
        // signed with the device's token
        assertEquals(token, device.essence.getLastToken());
    }

    @Test
    public void theFacadeStartsNoSecondRequestForATagInFlightAndRetriesOneThatFailedWhilePausedOnce() {
        final List<String> performed = new ArrayList<String>();
        final List<String> completed = new ArrayList<String>();
        final Observer observer = new Observer();
        GasStationServiceHelperFacade facade = new GasStationServiceHelperFacade() {
            @Override
            public String performServiceHelperRequest(String tag) {
                performed.add(tag);
                return helper.listNearGasStations(bellecour);
            }

            @Override
            public void onCompleteRequest(String tag, boolean success, Object data) {
                completed.add(tag + " " + success);
            }

            @Override
            public void onResumeRequestDidSucceed(String tag) {
                completed.add(tag + " resumed");
            }

            @Override
            public ManagedObjectContext getManagedObjectContext() {
                return observer.getManagedObjectContext();
            }
        };
        facade.start("near");
        // This second start comes before settle, while the first request is still in flight, so
        // performed keeps a single entry.
        facade.start("near");
        device.settle();
        assertEquals(List.of("near"), performed);
        assertEquals(List.of("near true"), completed);

        // without the server, a request fails while its screen is paused; the next start asks once again
        device.essence.stop();
        // Three requests are performed in all, because the failure during the pause is asked again
        // on the next start, yet only one failure reaches onCompleteRequest.
        facade.start("near");
        facade.pause();
        device.settle();
        facade.start("near");
        device.settle();
        assertEquals(3, performed.size());
        assertEquals(List.of("near true", "near false"), completed);
    }
}
