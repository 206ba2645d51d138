/*
 * Holds challenge data parsed from the server's JSON, with MyRanking as its only type. Every value
 * is kept as the text the server sent, so callers parse any numbers themselves.
 */
package com.elmetro.evercross.bean;

/** Challenge rows read from challenge.php (list, details and ranking). */
public class ChallengeInfo {

    /**
     * One user's row in a challenge. MessageActivity builds these from invitations and sets only
     * id, challengeType, nickName and portraitUrl. On those objects count, surplusTime, topSpeed,
     * totalMileage and ranking stay null.
     */
    public static class MyRanking {
        private String id;
        /**
         * MessageActivity looks this text up in ChallengeActivity.CHALLENGE_TYPES. If it is not
         * found, the lookup gives -1 and the raw text is shown.
         */
        private String challengeType;
        private String count;
        private String surplusTime;
        private String nickName;
        private String portraitUrl;
        private String topSpeed;
        private String totalMileage;
        /**
         * Stored as text, like every other field here, with no check that it holds a number.
         */
        private String ranking;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getChallengeType() {
            return challengeType;
        }

        public void setChallengeType(String challengeType) {
            this.challengeType = challengeType;
        }

        public String getCount() {
            return count;
        }

        public void setCount(String count) {
            this.count = count;
        }

        public String getSurplusTime() {
            return surplusTime;
        }

        public void setSurplusTime(String surplusTime) {
            this.surplusTime = surplusTime;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public String getTopSpeed() {
            return topSpeed;
        }

        public void setTopSpeed(String topSpeed) {
            this.topSpeed = topSpeed;
        }

        public String getTotalMileage() {
            return totalMileage;
        }

        public void setTotalMileage(String totalMileage) {
            this.totalMileage = totalMileage;
        }

        public String getRanking() {
            return ranking;
        }

        public void setRanking(String ranking) {
            this.ranking = ranking;
        }
    }
}
