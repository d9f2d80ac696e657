// Replacement API server: the modules whose routes it serves, in start order.
package stubserver;

import java.util.List;
import java.util.function.Function;

final class Modules {
    static final List<Function<ApiServer, Object>> ALL = List.of();
}
