/*
 * Part of the stand-in hub server (see HubServer): the one place where each area's routes are registered.
 */
package hub;

final class Routes {

    private Routes() {
    }

    static void registerAll(HubServer hub) {
        // each area adds its own register(hub) call here
        ShareCommentRoutes.register(hub);
        AppStartRoutes.register(hub);
        SurveyRoutes.register(hub);
        SignInRoutes.register(hub);
        GameRoutes.register(hub);
        SessionReservationRoutes.register(hub);
        DetailRoutes.register(hub);
        MyScheduleRoutes.register(hub);
    }
}
