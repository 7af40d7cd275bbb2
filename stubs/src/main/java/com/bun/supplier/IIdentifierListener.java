// Stand-in for the device vendor's advertising-id service (a device service, served by no
// registry): the callback that receives the id supplier.
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier idSupplier);
}
