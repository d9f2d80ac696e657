// Replacement API server: the modules whose routes it serves, in start order.
package stubserver;

import java.util.List;

final class Modules {
    interface Module { Object start(ApiServer server) throws Exception; }

    static final List<Module> ALL = List.of(Accounts::new, Push::new, Places::new, Booking::new, Payments::new, Alerts::new, Trips::new, Journeys::new, Amendments::new);
}
