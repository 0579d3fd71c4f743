/*
 * Empty marker interface; the profile adapter's click callback passes participants typed as it.
 */
package com.elvavo.elvavo.ui.conference;

interface ConferenceParticipantState {}
