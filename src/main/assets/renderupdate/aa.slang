#version 450

// RenderUpdate anti-aliasing: finds luma edges, walks along each edge for at most
// HAKU_RU_SEARCH texels to locate its ends, and blends across it; HAKU_RU_SUBPIX adds
// smoothing of single-texel detail.

layout(push_constant) uniform Push
{
	vec4 SourceSize;
	float HAKU_RU_SEARCH;
	float HAKU_RU_SUBPIX;
} params;

#pragma parameter HAKU_RU_SEARCH "RenderUpdate AA search steps" 16.0 4.0 16.0 4.0
#pragma parameter HAKU_RU_SUBPIX "RenderUpdate FXAA subpixel smoothing" 0.75 0.0 1.0 0.25

layout(std140, set = 0, binding = 0) uniform UBO
{
	mat4 MVP;
} global;

#pragma stage vertex
layout(location = 0) in vec4 Position;
layout(location = 1) in vec2 TexCoord;
layout(location = 0) out vec2 vTexCoord;

void main()
{
	gl_Position = global.MVP * Position;
	vTexCoord = TexCoord;
}

#pragma stage fragment
layout(location = 0) in vec2 vTexCoord;
layout(location = 0) out vec4 FragColor;
layout(set = 0, binding = 2) uniform sampler2D Source;

float luma(vec2 uv)
{
	return dot(texture(Source, uv).rgb, vec3(0.299, 0.587, 0.114));
}

void main()
{
	vec2 px = params.SourceSize.zw;
	vec4 centre = texture(Source, vTexCoord);
	float m = dot(centre.rgb, vec3(0.299, 0.587, 0.114));
	float n = luma(vTexCoord + vec2(0.0, -px.y));
	float s = luma(vTexCoord + vec2(0.0, px.y));
	float w = luma(vTexCoord + vec2(-px.x, 0.0));
	float e = luma(vTexCoord + vec2(px.x, 0.0));
	float low = min(m, min(min(n, s), min(w, e)));
	float high = max(m, max(max(n, s), max(w, e)));
	float range = high - low;
	// Flat areas are left alone.
	if (range < max(0.0312, high * 0.125))
	{
		FragColor = centre;
		return;
	}
	float nw = luma(vTexCoord + vec2(-px.x, -px.y));
	float ne = luma(vTexCoord + vec2(px.x, -px.y));
	float sw = luma(vTexCoord + vec2(-px.x, px.y));
	float se = luma(vTexCoord + vec2(px.x, px.y));

	float average = (2.0 * (n + s + w + e) + nw + ne + sw + se) / 12.0;
	float sub = smoothstep(0.0, 1.0, clamp(abs(average - m) / range, 0.0, 1.0));
	float subBlend = sub * sub * params.HAKU_RU_SUBPIX;

	float horizontal = 2.0 * abs(n + s - 2.0 * m) + abs(ne + se - 2.0 * e) + abs(nw + sw - 2.0 * w);
	float vertical = 2.0 * abs(w + e - 2.0 * m) + abs(ne + nw - 2.0 * n) + abs(se + sw - 2.0 * s);
	bool isHorizontal = horizontal >= vertical;

	// Step towards the neighbour across the edge with the larger gradient.
	float stepLength = isHorizontal ? px.y : px.x;
	float positive = isHorizontal ? s : e;
	float negative = isHorizontal ? n : w;
	float gradient = abs(positive - m);
	float opposite = positive;
	if (abs(negative - m) > gradient)
	{
		stepLength = -stepLength;
		gradient = abs(negative - m);
		opposite = negative;
	}

	vec2 edge = vTexCoord;
	vec2 along;
	if (isHorizontal)
	{
		edge.y += stepLength * 0.5;
		along = vec2(px.x, 0.0);
	}
	else
	{
		edge.x += stepLength * 0.5;
		along = vec2(0.0, px.y);
	}
	float edgeLuma = (m + opposite) * 0.5;
	float threshold = gradient * 0.25;

	// The search budget bounds the walk along the edge in each direction.
	int steps = int(params.HAKU_RU_SEARCH);
	vec2 forward = edge + along;
	float forwardDelta = luma(forward) - edgeLuma;
	bool forwardEnd = abs(forwardDelta) >= threshold;
	for (int i = 1; i < steps && !forwardEnd; i++)
	{
		forward += along;
		forwardDelta = luma(forward) - edgeLuma;
		forwardEnd = abs(forwardDelta) >= threshold;
	}
	vec2 backward = edge - along;
	float backwardDelta = luma(backward) - edgeLuma;
	bool backwardEnd = abs(backwardDelta) >= threshold;
	for (int i = 1; i < steps && !backwardEnd; i++)
	{
		backward -= along;
		backwardDelta = luma(backward) - edgeLuma;
		backwardEnd = abs(backwardDelta) >= threshold;
	}

	float forwardDistance = isHorizontal ? forward.x - vTexCoord.x : forward.y - vTexCoord.y;
	float backwardDistance = isHorizontal ? vTexCoord.x - backward.x : vTexCoord.y - backward.y;
	float shortest = min(forwardDistance, backwardDistance);
	float delta = forwardDistance <= backwardDistance ? forwardDelta : backwardDelta;
	// Only the side of the edge that the nearer end bends towards is blended.
	float edgeBlend = ((delta >= 0.0) == (m - edgeLuma >= 0.0)) ? 0.0 : 0.5 - shortest / (forwardDistance + backwardDistance);
	float blend = max(edgeBlend, subBlend);

	vec2 uv = vTexCoord;
	if (isHorizontal)
		uv.y += stepLength * blend;
	else
		uv.x += stepLength * blend;
	FragColor = vec4(texture(Source, uv).rgb, centre.a);
}
