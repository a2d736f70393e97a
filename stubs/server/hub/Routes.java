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
        SessionReservationRoutes.register(hub);
        GameRoutes.register(hub);
        AttendeeVisibilityRoutes.register(hub);
        SignInRoutes.register(hub);
        FeedRoutes.register(hub);
        ContactRoutes.register(hub);
        DetailRoutes.register(hub);
        MyScheduleRoutes.register(hub);
        PhotoRoutes.register(hub);
        MessagingRoutes.register(hub);
    }
}
