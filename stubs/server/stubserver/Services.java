/*
 * Part of the stand-in backend (see StubServer): registers each area's calls.
 */
package stubserver;

final class Services {

    private Services() {
    }

    static void register(StubServer server) {
        CoreService.register(server);
        SigninService.register(server);
        ShellService.register(server);
        ScreensService.register(server);
        AttendanceService.register(server);
        CouncilService.register(server);
    }
}
