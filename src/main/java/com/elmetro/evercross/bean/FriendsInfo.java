/*
 * Three flat holders of user data, each a set of string fields with getters and setters and no
 * logic. FriendsBean is the fullest record. SearchBean and PhonesBean carry subsets of its fields,
 * so moving a user between the types means copying field by field.
 */
package com.elmetro.evercross.bean;

/** Users read from friend.php: friends, search results and matched phone contacts. */
public class FriendsInfo {

    /**
     * A user with contact details and riding totals. For incoming friend requests MessageActivity
     * sets only id, nickName and portraitUrl. It leaves phone, friendStatus, totalMileage and
     * topSpeed null.
     */
    public static class FriendsBean {
        private String id;
        private String nickName;
        private String phone;
        /**
         * Kept as the raw string from the server; nothing in this class maps or checks its values.
         */
        private String friendStatus;
        private String portraitUrl;
        private String totalMileage;
        /**
         * Text, not a number, so comparing speeds needs parsing first.
         */
        private String topSpeed;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getFriendStatus() {
            return friendStatus;
        }

        public void setFriendStatus(String friendStatus) {
            this.friendStatus = friendStatus;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        public void setPortraitUrl(String portraitUrl) {
            this.portraitUrl = portraitUrl;
        }

        public String getTotalMileage() {
            return totalMileage;
        }

        public void setTotalMileage(String totalMileage) {
            this.totalMileage = totalMileage;
        }

        public String getTopSpeed() {
            return topSpeed;
        }

        public void setTopSpeed(String topSpeed) {
            this.topSpeed = topSpeed;
        }
    }

    /**
     * A lighter user record with no phone or ride figures. Apart from identity and picture,
     * friendStatus is the only field it keeps.
     */
    public static class SearchBean {
        private String id;
        private String nickName;
        private String portraitUrl;
        private String friendStatus;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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

        public String getFriendStatus() {
            return friendStatus;
        }

        public void setFriendStatus(String friendStatus) {
            this.friendStatus = friendStatus;
        }
    }

    /**
     * Only a display name and a phone number, with no account id, so it cannot be matched to a
     * user by id.
     */
    public static class PhonesBean {
        private String nickName;
        private String phone;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
