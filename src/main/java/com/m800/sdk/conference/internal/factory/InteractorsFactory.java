package com.m800.sdk.conference.internal.factory;

import com.m800.sdk.conference.internal.ConferenceSessionParticipantsManager;
import com.m800.sdk.conference.internal.event.notification.CallTerminatedNotificationEvent;
import com.m800.sdk.conference.internal.event.notification.InvitationAnsweredEvent;
import com.m800.sdk.conference.internal.event.notification.MissedInvitationEvent;
import com.m800.sdk.conference.internal.usecase.ConferenceSessionGroupChannelsChangedInteractor;
import com.m800.sdk.conference.internal.usecase.ConferenceSessionPresetChannelsChangedInteractor;
import com.m800.sdk.conference.internal.usecase.CreateNewConferenceReadyMucInteractor;
import com.m800.sdk.conference.internal.usecase.DeclineInvitationInteractor;
import com.m800.sdk.conference.internal.usecase.InteractorDependenciesProvider;
import com.m800.sdk.conference.internal.usecase.InviteParticipantInteractor;
import com.m800.sdk.conference.internal.usecase.JoinConferenceInteractor;
import com.m800.sdk.conference.internal.usecase.SetGroupChannelsInteractor;
import com.m800.sdk.conference.internal.usecase.SetParticipantChannelsInteractor;
import com.m800.sdk.conference.internal.usecase.SyncAllGroupsConferenceInfoInteractor;
import com.m800.sdk.conference.internal.usecase.TerminateConferenceInteractor;
import com.m800.sdk.conference.internal.usecase.UpdateConferenceConfigurationInteractor;
import com.m800.sdk.conference.internal.usecase.event.ConferenceInfoInteractor;
import com.m800.sdk.conference.internal.usecase.event.ConferenceSessionTalkingInteractor;
import com.m800.sdk.conference.internal.usecase.event.CurrentUserLeftGroupInteractor;
import com.m800.sdk.conference.internal.usecase.event.GroupDemotedInteractor;
import com.m800.sdk.conference.internal.usecase.event.GroupPromotedInteractor;
import com.m800.sdk.conference.internal.usecase.event.IncomingGsmCallInteractor;
import com.m800.sdk.conference.internal.usecase.event.MediaChangedEventInteractor;
import com.m800.sdk.conference.internal.usecase.event.OnGoingInteractor;
import com.m800.sdk.conference.internal.usecase.event.ParticipantAvailableInteractor;
import com.m800.sdk.conference.internal.usecase.event.ParticipantUnavailableInteractor;
import com.m800.sdk.conference.internal.usecase.event.UserLeftConferenceSessionInteractor;
import com.m800.sdk.conference.internal.usecase.event.notification.CallHandledInteractor;
import com.m800.sdk.conference.internal.usecase.event.notification.ConferenceTerminatedInteractor;
import com.m800.sdk.conference.internal.usecase.event.notification.IncomingInvitationInteractor;

/**
 * Factory to create interactors
 */
public class InteractorsFactory {

    /**
     * Package-private field. Every interactor built here shares this one provider.
     */
    InteractorDependenciesProvider dependenciesProvider;

    public InteractorsFactory(InteractorDependenciesProvider provider) {
        this.dependenciesProvider = provider;
    }

    /**
     * Create interactor for "Create New Conference Ready Muc " operation
     * 
     * @return an instance of use case interactor
     */
    public CreateNewConferenceReadyMucInteractor createCreateNewConferenceReadyMucInteractor() {
        // A new instance is made on each call. Callers that need the same interactor again must
        // keep the reference.
        return new CreateNewConferenceReadyMucInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Join Conference" operation
     *
     * @return an instance of use case interactor
     */
    public JoinConferenceInteractor createJoinConferenceInteractor() {
        return new JoinConferenceInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Participant Available" operation
     *
     * @param participantsManager
     * @return an instance of use case interactor
     */
    public ParticipantAvailableInteractor createParticipantAvailableInteractor(ConferenceSessionParticipantsManager participantsManager) {
        // The participants manager is per conference, so the caller passes it in rather than the
        // provider supplying it.
        return new ParticipantAvailableInteractor(participantsManager, dependenciesProvider);
    }

    /**
     * Create interactor for "Participant Unavailable" operation
     * 
     * @param participantsManager
     * @return an instance of use case interactor
     */
    public ParticipantUnavailableInteractor createParticipantUnavailableInteractor(ConferenceSessionParticipantsManager participantsManager) {
        // As with the available interactor, the caller passes in the participants manager for the
        // conference.
        return new ParticipantUnavailableInteractor(participantsManager, dependenciesProvider);
    }

    /**
     * Create interactor for "Set Group Channels" operation
     *
     * @return an instance of use case interactor
     */
    public SetGroupChannelsInteractor createSetGroupChannelsInteractor() {
        return new SetGroupChannelsInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Set Participant Channels" operation
     *
     * @return an instance of use case interactor
     */
    public SetParticipantChannelsInteractor createSetParticipantChannelsInteractor() {
        return new SetParticipantChannelsInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Sync All Groups Conference Info" operation
     *
     * @return an instance of use case interactor
     */
    public SyncAllGroupsConferenceInfoInteractor createSyncAllGroupsConferenceInfoInteractor() {
        return new SyncAllGroupsConferenceInfoInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "User Left Session" operation
     *
     * @return an instance of use case interactor
     */
    public UserLeftConferenceSessionInteractor createUserLeftConferenceSessionInteractor() {
        return new UserLeftConferenceSessionInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Invite Participant" operation
     *
     * @return an instance of use case interactor
     */
    public InviteParticipantInteractor createInviteParticipantInteractor() {
        return new InviteParticipantInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Decline Invitation" operation
     *
     * @return an instance of use case interactor
     */
    public DeclineInvitationInteractor createDeclineInvitationInteractor() {
        return new DeclineInvitationInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Incoming Invitation" operation
     *
     * @return an instance of use case interactor
     */
    public IncomingInvitationInteractor createIncomingInvitationInteractor() {
        return new IncomingInvitationInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Group Demoted" operation
     *
     * @return an instance of use case interactor
     */
    public GroupDemotedInteractor createGroupDemotedInteractor() {
        return new GroupDemotedInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Terminate Conference" operation
     *
     * @return an instance of use case interactor
     */
    public TerminateConferenceInteractor createTerminateConferenceInteractor() {
        return new TerminateConferenceInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Talking Event" operation
     *
     * @return an instance of use case interactor
     */
    public ConferenceSessionTalkingInteractor createConferenceSessionTalkingInteractor() {
        return new ConferenceSessionTalkingInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Media Changed Event" operation
     * 
     * @return an instance of use case interactor
     */
    public MediaChangedEventInteractor createMediaChangedEventInteractor() {
        return new MediaChangedEventInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "CallHandled" operation
     * 
     * @return an instance of use case interactor
     */
    public CallHandledInteractor<MissedInvitationEvent> createMissedInvitationCallHandledInteractor() {
        // The three CallHandled methods return the same class. Only the event type argument
        // differs, and the declared return type fixes it.
        return new CallHandledInteractor<>(dependenciesProvider);
    }

    /**
     * Create interactor for "CallHandled" operation
     *
     * @return an instance of use case interactor
     */
    public CallHandledInteractor<InvitationAnsweredEvent> createInvitationAnsweredCallHandledInteractor() {
        // Same class as above, typed for answered invitations.
        return new CallHandledInteractor<>(dependenciesProvider);
    }

    /**
     * Create interactor for "CallHandled" operation
     *
     * @return an instance of use case interactor
     */
    public CallHandledInteractor<CallTerminatedNotificationEvent> createCallTerminatedCallHandledInteractor() {
        // Same class as above, typed for call-terminated notifications.
        return new CallHandledInteractor<>(dependenciesProvider);
    }

    /**
     * Create interactor for "Conference Terminated" notification
     * 
     * @return an instance of use case interactor
     */
    public ConferenceTerminatedInteractor createConferenceTerminatedInteractor() {
        return new ConferenceTerminatedInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "On Going" event
     * 
     * @return an instance of use case interactor
     */
    public OnGoingInteractor createOnGoingInteractor() {
        return new OnGoingInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "ConferenceInfo" event
     * 
     * @return an instance of use case interactor
     */
    public ConferenceInfoInteractor createConferenceInfoInteractor() {
        return new ConferenceInfoInteractor(dependenciesProvider);
    }

    /**
     * Creates the interactor that updates the conference configuration. A new instance is made on
     * each call.
     */
    public UpdateConferenceConfigurationInteractor createUpdateConferenceConfigurationInteractor() {
        return new UpdateConferenceConfigurationInteractor(dependenciesProvider);
    }

    /**
     * Create interactor for "Incoming GSM call" notification
     * 
     * @return an instance of use case interactor
     */
    public IncomingGsmCallInteractor createIncomingGsmCallInteractor() {
        return new IncomingGsmCallInteractor(dependenciesProvider);
    }

    /**
     * Creates the interactor run when the current user leaves a group.
     */
    public CurrentUserLeftGroupInteractor createCurrentUserLeftGroupInteractor() {
        return new CurrentUserLeftGroupInteractor(dependenciesProvider);
    }

    /**
     * Creates the interactor for changes to a session's preset channels.
     */
    public ConferenceSessionPresetChannelsChangedInteractor createConferenceSessionPresetChannelsChangedInteractor() {
        return new ConferenceSessionPresetChannelsChangedInteractor(dependenciesProvider);
    }

    /**
     * Creates the interactor for changes to a session's group channels.
     */
    public ConferenceSessionGroupChannelsChangedInteractor createConferenceSessionGroupChannelsChangedInteractor() {
        return new ConferenceSessionGroupChannelsChangedInteractor(dependenciesProvider);
    }

    /**
     * Creates the interactor for a group promotion, the counterpart of the demoted interactor.
     */
    public GroupPromotedInteractor createGroupPromotedInteractor() {
        return new GroupPromotedInteractor(dependenciesProvider);
    }
}
