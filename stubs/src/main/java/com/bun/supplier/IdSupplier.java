// Stand-in for the device vendor's advertising-id service (a device service, served by no
// registry): what the service hands back once it supports the device.
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();
}
