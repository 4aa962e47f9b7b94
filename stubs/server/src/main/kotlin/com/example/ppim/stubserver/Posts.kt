// Stand-in for the app's backend (see StubServer.kt): posts (moments). Posts with their media (uploaded files),
// visibility (0 public, 1 only the author, 2 the listed friends, 3 friends but the listed), likes, favorites,
// comments and replies, and each author's interactions (1 like, 2 comment) with its unread count. The feed is
// one's own and friends' posts. Pages are newest first; a cursor is the last item's id.
package com.example.ppim.stubserver

internal class Post(
    val id: Long,
    val authorId: Int,
    val title: String,
    val content: String,
    val media: List<com.google.gson.JsonObject>,
    val createdAt: Long,
) {
    var visibility = 0
    var visibleTo: List<Long> = emptyList()
    var excluded: List<Long> = emptyList()
    var version = 1L
    val likes = LinkedHashMap<Int, Long>()
    val favorites = LinkedHashMap<Int, Long>()
    val comments = ArrayList<PostComment>()
}

internal class PostComment(val id: Long, val userId: Int, val replyTo: PostComment?, val content: String, val createdAt: Long)

private class Interaction(val id: Long, val postId: Long, val actorId: Int, val action: Int, val commentId: Long?, val createdAt: Long)

internal class Posts(private val server: StubServer) {
    private val posts = LinkedHashMap<Long, Post>()
    private val interactions = HashMap<Int, MutableList<Interaction>>()
    private val readUpTo = HashMap<Int, Long>()
    private var nextId = 1L

    fun register(routes: MutableMap<String, Route>) {
        routes.user("POST dynamic-posts/publish", ::publish)
        routes.user("GET dynamic-posts/feed") { c ->
            val friends = server.accounts.friendsOf(c.me.id)
            page(c, posts.values.filter { (it.authorId == c.me.id || it.authorId in friends) && canSee(it, c.me.id) })
        }
        routes.user("GET dynamic-posts/user") { c ->
            val userId = c.queryInt("user_id") ?: throw ApiError(100001, "缺少参数 user_id")
            val owner = server.accounts.find(userId) ?: throw ApiError(100004, "用户不存在")
            page(c, posts.values.filter { it.authorId == userId && canSee(it, c.me.id) }).also {
                it.add("owner", obj("user_id" to owner.id, "nickname" to owner.nickname, "avatar" to owner.avatarKey))
            }
        }
        routes.user("GET dynamic-posts/favorites") { c ->
            page(c, posts.values.filter { c.me.id in it.favorites && canSee(it, c.me.id) })
        }
        routes.user("GET dynamic-posts/detail") { c -> detail(visible(c, c.query("dynamic_post_id")), c.me.id) }
        routes.user("GET dynamic-posts/comments") { c ->
            val post = visible(c, c.query("dynamic_post_id"))
            cursorPage(c, post.comments.map { it.id to commentJson(it) }, newestFirst = false)
        }
        routes.user("GET dynamic-posts/likes") { c ->
            val post = visible(c, c.query("dynamic_post_id"))
            cursorPage(c, post.likes.keys.reversed().map { it.toLong() to actor(it) }, newestFirst = false)
        }
        routes.user("POST dynamic-posts/like") { c -> like(c, true) }
        routes.user("POST dynamic-posts/unlike") { c -> like(c, false) }
        routes.user("POST dynamic-posts/favorite") { c ->
            visible(c, c.str("dynamic_post_id")).favorites[c.me.id] = System.currentTimeMillis(); obj("favorited" to true)
        }
        routes.user("POST dynamic-posts/unfavorite") { c ->
            visible(c, c.str("dynamic_post_id")).favorites.remove(c.me.id); obj("favorited" to false)
        }
        routes.user("POST dynamic-posts/comment", ::comment)
        routes.user("POST dynamic-posts/comment/delete") { c ->
            val id = c.need("comment_id").toLongOrNull()
            val post = posts.values.firstOrNull { p -> p.comments.any { it.id == id } } ?: throw ApiError(100004, "评论不存在")
            val target = post.comments.first { it.id == id }
            if (target.userId != c.me.id && post.authorId != c.me.id) throw ApiError(100003, "无权删除该评论")
            post.comments.remove(target)
            post.version++
            obj("deleted" to true)
        }
        routes.user("POST dynamic-posts/visibility") { c ->
            val post = own(c)
            setVisibility(post, c)
            post.version++
            obj("ok" to true)
        }
        routes.user("POST dynamic-posts/delete") { c -> posts.remove(own(c).id); obj("deleted" to true) }
        routes.user("GET dynamic-posts/interactions") { c ->
            val mine = interactions[c.me.id].orEmpty().filter { posts.containsKey(it.postId) }
            cursorPage(c, mine.map { it.id to interactionJson(it) }, newestFirst = true)
        }
        routes.user("POST dynamic-posts/interactions/read") { c ->
            readUpTo[c.me.id] = interactions[c.me.id]?.maxOfOrNull { it.id } ?: 0L; obj("ok" to true)
        }
        routes.user("GET dynamic-posts/red-dot") { c ->
            val unread = interactions[c.me.id].orEmpty().count { it.id > (readUpTo[c.me.id] ?: 0L) }
            obj("has_unread" to (unread > 0), "unread_interaction_count" to unread)
        }
        routes.user("POST dynamic-posts/view") { obj("ok" to true) }
    }

    /** The author's latest four posts that [viewerId] may see, brief, as a profile's row shows them. */
    fun recent(authorId: Int, viewerId: Int): List<Any> =
        posts.values.filter { it.authorId == authorId && canSee(it, viewerId) }.sortedByDescending { it.id }.take(4).map { post ->
            val cover = post.media.first().let { if (it.str("type") == "video") it.str("cover_thumbnail_key") else it.str("thumbnail_key") }
            obj(
                "id" to post.id.toString(), "title" to post.title, "content" to post.content, "thumb_storage_key" to cover,
                "media_count" to post.media.size, "created_at" to post.createdAt,
            )
        }

    private fun publish(c: Call): Any {
        val title = c.str("title").orEmpty().trim()
        val content = c.str("content").orEmpty().trim()
        val items = c.body.getAsJsonArray("media")?.map { it.asJsonObject }.orEmpty()
        if (items.size !in 1..9) throw ApiError(100001, "请选择 1 到 9 个媒体")
        val media = items.map { item ->
            val type = item.str("type")?.takeIf { it == "image" || it == "video" } ?: throw ApiError(100001, "存在不支持的媒体类型")
            val key = server.files.committedKey(item.str("file_id")?.toIntOrNull(), c.me.id) ?: throw ApiError(100001, "文件不存在")
            val cover = item.str("cover_file_id")?.let { server.files.committedKey(it.toIntOrNull(), c.me.id) }
            obj(
                "type" to type, "file_id" to item.str("file_id"), "cover_file_id" to item.str("cover_file_id"),
                "storage_key" to key, "thumbnail_key" to key, "cover_storage_key" to cover, "cover_thumbnail_key" to cover,
            )
        }
        val post = Post(nextId++, c.me.id, title, content, media, System.currentTimeMillis())
        setVisibility(post, c)
        posts[post.id] = post
        return obj("dynamic_post" to detail(post, c.me.id))
    }

    private fun comment(c: Call): Any {
        val post = visible(c, c.str("dynamic_post_id"))
        val text = c.need("content").trim()
        val replyTo = c.str("reply_to_comment_id")?.let { id -> post.comments.firstOrNull { it.id.toString() == id } ?: throw ApiError(100004, "评论不存在") }
        val comment = PostComment(nextId++, c.me.id, replyTo, text, System.currentTimeMillis())
        post.comments += comment
        post.version++
        notify(post, c.me.id, 2, comment.id)
        replyTo?.takeIf { it.userId != post.authorId }?.let { notifyUser(it.userId, post, c.me.id, 2, comment.id) }
        return obj("comment" to commentJson(comment))
    }

    private fun like(c: Call, liked: Boolean): Any {
        val post = visible(c, c.str("dynamic_post_id"))
        if (liked && post.likes.put(c.me.id, System.currentTimeMillis()) == null) notify(post, c.me.id, 1, null)
        if (!liked) post.likes.remove(c.me.id)
        post.version++
        return obj("liked" to liked)
    }

    private fun notify(post: Post, actorId: Int, action: Int, commentId: Long?) = notifyUser(post.authorId, post, actorId, action, commentId)

    private fun notifyUser(userId: Int, post: Post, actorId: Int, action: Int, commentId: Long?) {
        if (userId == actorId) return
        interactions.getOrPut(userId) { ArrayList() } += Interaction(nextId++, post.id, actorId, action, commentId, System.currentTimeMillis())
    }

    private fun setVisibility(post: Post, c: Call) {
        post.visibility = c.int("visibility")?.takeIf { it in 0..3 } ?: 0
        post.visibleTo = if (post.visibility == 2) ids(c, "visible_user_ids") else emptyList()
        post.excluded = if (post.visibility == 3) ids(c, "exclude_user_ids") else emptyList()
    }

    private fun ids(c: Call, name: String) = c.body.getAsJsonArray(name)?.map { it.asLong }.orEmpty()

    /** The author sees all; anyone sees a public post; friends see the ones their lists let through. The feed is friends' and one's own. */
    private fun canSee(post: Post, userId: Int): Boolean {
        if (post.authorId == userId) return true
        val friend = userId in server.accounts.friendsOf(post.authorId)
        return when (post.visibility) {
            0 -> true
            2 -> friend && userId.toLong() in post.visibleTo
            3 -> friend && userId.toLong() !in post.excluded
            else -> false
        }
    }

    private fun visible(c: Call, id: String?): Post =
        id?.toLongOrNull()?.let(posts::get)?.takeIf { canSee(it, c.me.id) } ?: throw ApiError(100004, "动态不存在或不可见")

    private fun own(c: Call): Post = visible(c, c.str("dynamic_post_id")).takeIf { it.authorId == c.me.id } ?: throw ApiError(100003, "只能操作自己的动态")

    private fun page(c: Call, list: Collection<Post>) = cursorPage(c, list.map { it.id to card(it) }, newestFirst = true)

    private fun cursorPage(c: Call, items: List<Pair<Long, Any>>, newestFirst: Boolean): com.google.gson.JsonObject {
        val limit = (c.queryInt("limit") ?: 20).coerceIn(1, 50)
        val cursor = c.query("cursor")?.toLongOrNull()
        val ordered = if (newestFirst) items.sortedByDescending { it.first } else items.sortedBy { it.first }
        val rest = ordered.filter { cursor == null || (if (newestFirst) it.first < cursor else it.first > cursor) }
        val taken = rest.take(limit)
        return obj(
            "items" to taken.map { it.second }, "has_more" to (rest.size > limit),
            "next_cursor" to taken.lastOrNull()?.first?.takeIf { rest.size > limit }?.toString(),
        )
    }

    private fun author(userId: Int) = server.accounts.find(userId)

    private fun card(post: Post): Any {
        val first = post.media.first()
        val video = first.str("type") == "video"
        return obj(
            "id" to post.id.toString(), "user_id" to post.authorId, "user_name" to author(post.authorId)?.nickname.orEmpty(),
            "user_avatar" to author(post.authorId)?.avatarKey, "title" to post.title.ifEmpty { post.content.take(30) },
            "cover" to obj(
                "type" to first.str("type"),
                "storage_key" to if (video) first.str("cover_storage_key") else first.str("storage_key"),
                "thumbnail_key" to if (video) first.str("cover_thumbnail_key") else first.str("thumbnail_key"),
            ),
            "like_count" to post.likes.size, "created_at" to post.createdAt, "updated_at" to post.createdAt, "version" to post.version,
        )
    }

    private fun detail(post: Post, userId: Int): Any = obj(
        "id" to post.id.toString(), "user_id" to post.authorId, "user_name" to author(post.authorId)?.nickname.orEmpty(),
        "user_avatar" to author(post.authorId)?.avatarKey, "title" to post.title, "content" to post.content,
        "media" to post.media, "visibility" to post.visibility, "like_count" to post.likes.size,
        "comment_count" to post.comments.size, "liked" to (userId in post.likes), "favorited" to (userId in post.favorites),
        "created_at" to post.createdAt, "updated_at" to post.createdAt, "version" to post.version,
        "likes" to post.likes.keys.map(::actor), "comments" to emptyList<Any>(),
        "visible_user_ids" to post.visibleTo.takeIf { post.authorId == userId },
        "exclude_user_ids" to post.excluded.takeIf { post.authorId == userId },
    )

    private fun actor(userId: Int) = obj("user_id" to userId, "name" to author(userId)?.nickname.orEmpty(), "avatar" to author(userId)?.avatarKey)

    private fun commentJson(comment: PostComment) = obj(
        "id" to comment.id.toString(), "user_id" to comment.userId, "user_name" to author(comment.userId)?.nickname.orEmpty(),
        "user_avatar" to author(comment.userId)?.avatarKey, "reply_to_comment_id" to comment.replyTo?.id?.toString(),
        "reply_to_name" to comment.replyTo?.let { author(it.userId)?.nickname }, "content" to comment.content,
        "created_at" to comment.createdAt,
    )

    private fun interactionJson(item: Interaction) = obj(
        "id" to item.id.toString(), "dynamic_post_id" to item.postId.toString(), "actor_id" to item.actorId,
        "actor_name" to author(item.actorId)?.nickname.orEmpty(), "actor_avatar" to author(item.actorId)?.avatarKey,
        "action" to item.action, "comment_id" to item.commentId?.toString(), "created_at" to item.createdAt,
    )
}
