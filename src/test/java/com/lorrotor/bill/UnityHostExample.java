package com.lorrotor.bill;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the engine's part: starts billing, asks for prices, then pays for an item, and prints the
 * log and what reaches the engine. Run it with
 * mvn test -Dtest=UnityHostExample [-Dskus=a,b] [-Ditem=a -DitemName=Gems -Dprice=0.99] [-Ddata='{"item":"a"}']
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UnityHost host = new UnityHost();
        String item = System.getProperty("item", "gem_pack_small");
        try {
            host.manager.init(host.activity);
            host.awaitIdle();
            host.manager.getSkuDetail(new ArrayList<String>(Arrays.asList(
                    System.getProperty("skus", "gem_pack_small,gem_pack_large,gem_pack_unknown").split(","))));
            host.awaitIdle();
            host.manager.setPayItemInfo(item, System.getProperty("itemName", "Gems"), System.getProperty("price", "0.99"));
            host.manager.doPayment(System.getProperty("data", "{\"item\":\"" + item + "\"}"), false);
            host.awaitIdle();
        } finally {
            host.server.stop();
        }
        System.out.println("Reached the engine:");
        for (String message : host.engineMessages()) {
            System.out.println("  " + message);
        }
    }
}
